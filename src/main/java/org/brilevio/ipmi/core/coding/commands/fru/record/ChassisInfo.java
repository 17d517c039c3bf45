/*
 * Reads only the chassis part number, the first type/length field of a chassis info area.
 */
package org.brilevio.ipmi.core.coding.commands.fru.record;

/**
 * Chassis info area: version, length, chassis type, then the part and serial numbers and custom
 * fields, always in English.
 */
public class ChassisInfo extends FruRecord {

    private final String chassisPartNumber;

    /**
     * @param fruData the FRU data
     * @param offset the start of the area, whose length and checksum the caller has checked
     * @throws IllegalArgumentException when a field runs past the area
     */
    public ChassisInfo(byte[] fruData, int offset) {
        // Fields begin at 3, after the chassis type byte; the area has no language byte, so 0,
        // English, is passed.
        chassisPartNumber = InfoAreaFields.read(fruData, offset, 3, 0, 1)[0];
    }

    public String getChassisPartNumber() {
        return chassisPartNumber;
    }
}
