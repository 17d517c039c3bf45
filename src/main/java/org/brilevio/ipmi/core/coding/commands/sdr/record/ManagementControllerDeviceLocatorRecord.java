/*
 * Decodes a management controller locator record from fixed byte positions in a private copy of
 * the record. The ID string is decoded once, in the constructor, and each getter reads one field
 * from the copy.
 */
package org.brilevio.ipmi.core.coding.commands.sdr.record;

import org.brilevio.ipmi.core.common.TypeConverter;

/**
 * A management controller device locator record (type 12h): a controller on the IPMB and what it
 * provides.
 */
public class ManagementControllerDeviceLocatorRecord extends SensorRecord {

    private final byte[] data;
    private final String name;

    ManagementControllerDeviceLocatorRecord(byte[] recordData) {
        // Cloned so that later changes to the caller's array cannot alter what the getters return.
        data = recordData.clone();
        name = decodeIdString(data, 15);
    }

    /** @return the 7-bit slave address of the controller */
    public int getDeviceAddress() {
        // Spec byte 6; the shift drops bit 0, so 20h gives 10h.
        return TypeConverter.byteToInt(data[5]) >> 1;
    }

    public int getChannelNumber() {
        return data[6] & 0xf;
    }

    /** @return true when the controller holds FRU inventory device 0 */
    public boolean isSupportsFruInventoryDevice() {
        return (data[8] & 0x08) != 0;
    }

    /** @return the raw entity ID code */
    public int getEntityId() {
        return TypeConverter.byteToInt(data[12]);
    }

    public int getEntityInstance() {
        return TypeConverter.byteToInt(data[13]);
    }

    public String getName() {
        return name;
    }
}
