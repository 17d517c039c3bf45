/*
 * Holds a private copy of a full or compact sensor record and decodes the fields they share from
 * it on demand. The ID string is decoded once, at construction, from the index the subclass
 * passes. Array indexes are one less than the byte numbers in the class comments, so byte 6 is
 * data[5]. Fields that only compact records carry return fixed defaults here, and
 * CompactSensorRecord overrides them.
 */
package org.brilevio.ipmi.core.coding.commands.sdr.record;

import org.brilevio.ipmi.core.common.TypeConverter;

/**
 * The fields that full and compact sensor records share, bytes 6 to 23 and the ID string.
 */
public abstract class AbstractSensorRecord extends SensorRecord {

    /** The whole record, header included. */
    protected final byte[] data;
    private final String name;

    protected AbstractSensorRecord(byte[] recordData, int idStringIndex) {
        this.data = recordData.clone();
        this.name = decodeIdString(data, idStringIndex);
    }

    /** @return the 7-bit slave address or software ID of the owner */
    public byte getSensorOwnerId() {
        // Shifting right drops bit 0, which getAddressType reads, so byte 41h gives owner 20h with
        // a system software ID.
        return TypeConverter.intToByte(TypeConverter.byteToInt(data[5]) >> 1);
    }

    public AddressType getAddressType() {
        return (data[5] & 1) == 0 ? AddressType.IpmbSlaveAddress : AddressType.SystemSoftwareId;
    }

    public byte getChannelNumber() {
        // The channel is the top 4 bits of byte 7, and the LUN below is its low 2 bits.
        return TypeConverter.intToByte(TypeConverter.byteToInt(data[6]) >> 4);
    }

    public byte getSensorOwnerLun() {
        return TypeConverter.intToByte(data[6] & 0x3);
    }

    public byte getSensorNumber() {
        return data[7];
    }

    public EntityId getEntityId() {
        return EntityId.parseInt(TypeConverter.byteToInt(data[8]));
    }

    public byte getEntityInstanceNumber() {
        // Bit 7 is masked off, which leaves an instance from 0 to 127.
        return TypeConverter.intToByte(data[9] & 0x7f);
    }

    public SensorType getSensorType() {
        return SensorType.parseInt(getSensorTypeCode());
    }

    public int getSensorTypeCode() {
        return TypeConverter.byteToInt(data[12]);
    }

    /** @return the event/reading type code: 01h threshold, 02h-0Ch generic, 6Fh sensor-specific */
    public int getEventReadingType() {
        return TypeConverter.byteToInt(data[13]);
    }

    /** @return the number of sensors sharing the record; 0 for a record that shares nothing */
    public int getShareCount() {
        return 0;
    }

    public InstanceModifierType getIdInstanceModifierType() {
        return InstanceModifierType.Numeric;
    }

    public int getIdInstanceModifierOffset() {
        return 0;
    }

    public boolean isEntityInstanceIncrements() {
        return false;
    }

    public SensorUnit getSensorBaseUnit() {
        return SensorUnit.parseInt(TypeConverter.byteToInt(data[21]));
    }

    public boolean isPercentage() {
        return (data[20] & 1) != 0;
    }

    public String getName() {
        return name;
    }
}
