/*
 * Overrides the sharing getters of AbstractSensorRecord with values from bytes 24 and 25, and
 * places the ID string at index 31. The constructor is package-private, so only code in this
 * package builds one.
 */
package org.brilevio.ipmi.core.coding.commands.sdr.record;

/**
 * A compact sensor record (type 02h), which may stand for several sensors of consecutive numbers
 * (bytes 24 and 25 tell how they share it).
 */
public class CompactSensorRecord extends AbstractSensorRecord {

    private static final int ID_STRING_INDEX = 31;

    CompactSensorRecord(byte[] recordData) {
        super(recordData, ID_STRING_INDEX);
    }

    @Override
    public int getShareCount() {
        return data[23] & 0xf;
    }

    @Override
    public InstanceModifierType getIdInstanceModifierType() {
        // Only bits 4-5 equal to 01b give Alpha, while 00b, 10b and 11b all read as Numeric.
        return (data[23] & 0x30) == 0x10 ? InstanceModifierType.Alpha : InstanceModifierType.Numeric;
    }

    @Override
    public int getIdInstanceModifierOffset() {
        return data[24] & 0x7f;
    }

    @Override
    public boolean isEntityInstanceIncrements() {
        return (data[24] & 0x80) != 0;
    }
}
