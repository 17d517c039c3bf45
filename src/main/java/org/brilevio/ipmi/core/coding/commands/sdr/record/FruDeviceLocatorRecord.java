/*
 * Holds where a FRU device sits, either decoded from a locator record's bytes or filled in through
 * setters on an empty locator. The package-private constructor reads every field at once from the
 * bytes it is given and keeps no reference to them.
 */
package org.brilevio.ipmi.core.coding.commands.sdr.record;

import org.brilevio.ipmi.core.common.TypeConverter;

/**
 * A FRU device locator record (type 11h): where a FRU device is and what it is part of. A locator
 * can also be built for a FRU device that no record describes.
 */
public class FruDeviceLocatorRecord extends SensorRecord {

    private int deviceAccessAddress;
    private int deviceId;
    private boolean logical;
    private int accessLun;
    private int managementChannelNumber;
    private int fruEntityId;
    private int fruEntityInstance;
    private String name;

    /**
     * All fields start at 0, false or null until setters fill them. The access LUN has no setter,
     * so it stays 0.
     */
    public FruDeviceLocatorRecord() {
    }

    FruDeviceLocatorRecord(byte[] recordData) {
        // Shifting right drops bit 0 of byte 6, which leaves the 7-bit address.
        deviceAccessAddress = TypeConverter.byteToInt(recordData[5]) >> 1;
        deviceId = TypeConverter.byteToInt(recordData[6]);
        logical = (recordData[7] & 0x80) != 0;
        // The LUN is bits 3-4 of byte 8. The byte is signed, but the mask removes the sign, so 98h
        // gives logical true and LUN 3.
        accessLun = (recordData[7] >> 3) & 0x3;
        managementChannelNumber = TypeConverter.byteToInt(recordData[8]) >> 4;
        // The entity ID is kept as the raw int, and EntityId.parseInt turns it into a constant.
        fruEntityId = TypeConverter.byteToInt(recordData[12]);
        // Unlike AbstractSensorRecord, no bit of the instance byte is masked off.
        fruEntityInstance = TypeConverter.byteToInt(recordData[13]);
        name = decodeIdString(recordData, 15);
    }

    /** @return the 7-bit slave address of the controller that gives access to the device */
    public int getDeviceAccessAddress() {
        return deviceAccessAddress;
    }

    public void setDeviceAccessAddress(int deviceAccessAddress) {
        this.deviceAccessAddress = deviceAccessAddress;
    }

    /** @return the FRU device ID of a logical device, else the device's slave address byte */
    public int getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }

    /** @return true for a logical FRU device, read with the FRU inventory commands */
    public boolean isLogical() {
        return logical;
    }

    public void setLogical(boolean logical) {
        this.logical = logical;
    }

    public int getAccessLun() {
        return accessLun;
    }

    public int getManagementChannelNumber() {
        return managementChannelNumber;
    }

    public void setManagementChannelNumber(int managementChannelNumber) {
        this.managementChannelNumber = managementChannelNumber;
    }

    /** @return the raw entity ID code */
    public int getFruEntityId() {
        return fruEntityId;
    }

    public void setFruEntityId(int fruEntityId) {
        this.fruEntityId = fruEntityId;
    }

    public int getFruEntityInstance() {
        return fruEntityInstance;
    }

    public void setFruEntityInstance(int fruEntityInstance) {
        this.fruEntityInstance = fruEntityInstance;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
