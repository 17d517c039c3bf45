/*
 * Decodes the first three bytes of a Get Chassis Status reply as unsigned values. Getters expose
 * single bits and 2-bit fields of them, each through bit or a shift and mask.
 */
package org.brilevio.ipmi.core.coding.commands.chassis;

import org.brilevio.ipmi.core.coding.commands.ResponseData;
import org.brilevio.ipmi.core.common.TypeConverter;

/**
 * The response to Get Chassis Status: current power state, last power event and miscellaneous
 * chassis state, one byte each.
 */
public class GetChassisStatusResponseData implements ResponseData {

    private final int powerState;
    private final int lastPowerEvent;
    private final int chassisState;

    /**
     * @throws IllegalArgumentException when the data is null or shorter than 3 bytes
     */
    public GetChassisStatusResponseData(byte[] data) {
        // Bytes after the third, if any, are ignored.
        if (data == null || data.length < 3) {
            throw new IllegalArgumentException("Get Chassis Status returns at least 3 bytes");
        }
        powerState = TypeConverter.byteToInt(data[0]);
        lastPowerEvent = TypeConverter.byteToInt(data[1]);
        chassisState = TypeConverter.byteToInt(data[2]);
    }

    /**
     * Tests one bit: bit(0x21, 0) and bit(0x21, 5) are true, bit(0x21, 1) is false.
     */
    private static boolean bit(int value, int position) {
        return (value & (1 << position)) != 0;
    }

    public boolean isPowerOn() {
        return bit(powerState, 0);
    }

    public boolean isPowerOverload() {
        return bit(powerState, 1);
    }

    public boolean isInterlock() {
        return bit(powerState, 2);
    }

    public boolean isPowerFault() {
        return bit(powerState, 3);
    }

    public boolean isPowerControlFault() {
        return bit(powerState, 4);
    }

    public PowerRestorePolicy getPowerRestorePolicy() {
        // Bits 6:5 index PowerRestorePolicy.values(), so its constants must stay in code order;
        // powerState 0x41 gives (0x41 >> 5) & 3 = 2.
        return PowerRestorePolicy.values()[(powerState >> 5) & 0x3];
    }

    public boolean acFailed() {
        return bit(lastPowerEvent, 0);
    }

    public boolean wasPowerOverload() {
        return bit(lastPowerEvent, 1);
    }

    public boolean wasInterlock() {
        return bit(lastPowerEvent, 2);
    }

    public boolean wasPowerFault() {
        return bit(lastPowerEvent, 3);
    }

    public boolean wasIpmiPowerOn() {
        return bit(lastPowerEvent, 4);
    }

    public boolean isChassisIntrusionActive() {
        return bit(chassisState, 0);
    }

    public boolean isFrontPanelLockoutActive() {
        return bit(chassisState, 1);
    }

    public boolean driveFaultDetected() {
        return bit(chassisState, 2);
    }

    public boolean coolingFaultDetected() {
        return bit(chassisState, 3);
    }

    public ChassisIdentifyState getChassisIdentifyState() {
        // Bits 5:4 index ChassisIdentifyState: chassisState 0x20 gives (0x20 >> 4) & 3 = 2,
        // IndefiniteOn.
        return ChassisIdentifyState.values()[(chassisState >> 4) & 0x3];
    }

    public boolean isChassisIdentifyCommandSupported() {
        // Bit 6 reports whether the identify state in bits 5:4 is supported.
        return bit(chassisState, 6);
    }
}
