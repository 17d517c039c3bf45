/*
 * Wraps the 16 bytes of one SEL entry in a private copy and decodes each field on demand. Getters
 * for fields that belong to one record type read the type from byte 2 first and return null for
 * the other types. The record ID, generator ID, sensor type code, sensor number and event type
 * read their bytes whatever the type. The timestamp decoder is public and static, so it works on
 * any byte array at any offset.
 */
package org.brilevio.ipmi.core.coding.commands.sel;

import java.util.Arrays;
import java.util.Date;

import org.brilevio.ipmi.core.coding.commands.sdr.record.ReadingType;
import org.brilevio.ipmi.core.coding.commands.sdr.record.SensorType;
import org.brilevio.ipmi.core.common.TypeConverter;

/**
 * A 16-byte SEL record: record ID (2 bytes), record type, then by type
 * <ul>
 * <li>system event: timestamp (4), generator ID (2), EvM revision, sensor type, sensor number,
 * event dir/type, event data (3);</li>
 * <li>OEM timestamped: timestamp (4), manufacturer ID (3), OEM data (6);</li>
 * <li>OEM non-timestamped: OEM data (13).</li>
 * </ul>
 */
public class SelRecord {

    /** The length of a record. */
    public static final int LENGTH = 16;

    private final byte[] raw;

    public SelRecord(byte[] raw) {
        // No length is checked here; the getters assume the full 16 bytes.
        this.raw = raw.clone();
    }

    /**
     * Decodes a 4-byte IPMI timestamp, seconds since 1970 least significant byte first, unsigned:
     * FFFFFFFFh (unspecified) stays distinct from the values up to 20000000h (seconds since the
     * controller's initialization).
     */
    public static Date decodeTimestamp(byte[] data, int offset) {
        // Widening to an unsigned long keeps FFFFFFFFh at 4294967295 seconds instead of -1, and
        // multiplying as a long gives milliseconds without int overflow; for example 60000000h
        // seconds gives 1610612736000 ms.
        return new Date(1000 * Integer.toUnsignedLong(
                TypeConverter.littleEndianByteArrayToInt(Arrays.copyOfRange(data, offset, offset + 4))));
    }

    public int getRecordId() {
        // The shift binds tighter than the OR, so bytes 01h 00h give record ID 1.
        return TypeConverter.byteToInt(raw[0]) | TypeConverter.byteToInt(raw[1]) << 8;
    }

    public SelRecordType getRecordType() {
        return SelRecordType.parseInt(TypeConverter.byteToInt(raw[2]));
    }

    /** @return the whole record; two records are the same entry when these bytes are */
    public byte[] getRawData() {
        return raw;
    }

    /** @return the time of the record, null for an OEM non-timestamped record */
    public Date getTimestamp() {
        // Every other type, Reserved codes included, is decoded from bytes 3 to 6.
        return getRecordType() == SelRecordType.OemNonTimestamped ? null : decodeTimestamp(raw, 3);
    }

    /** @return the generator ID: bits 7:1 the slave address or software ID, bit 0 which, bits 9:8 the LUN */
    public int getGeneratorId() {
        // Byte 7 is the low byte and byte 8 the high one, so the LUN bits land at bits 9:8 of the
        // result.
        return TypeConverter.byteToInt(raw[7]) | TypeConverter.byteToInt(raw[8]) << 8;
    }

    /** @return the sensor type of a system event, else null */
    public SensorType getSensorType() {
        return isSystem() ? SensorType.parseInt(getSensorTypeCode()) : null;
    }

    /**
     * Read whatever the record type, unlike getSensorType.
     */
    public int getSensorTypeCode() {
        return TypeConverter.byteToInt(raw[10]);
    }

    public int getSensorNumber() {
        return TypeConverter.byteToInt(raw[11]);
    }

    /** @return the event dir/type byte: bit 7 the direction, bits 6:0 the event/reading type */
    public int getEventType() {
        return TypeConverter.byteToInt(raw[12]);
    }

    /** @return the event of a system event, from its type and the offset in event data 1, else null */
    public ReadingType getEvent() {
        // Masking with 7Fh drops the direction bit, and masking with 0Fh keeps the offset nibble
        // of event data 1; with byte 12 = 6Fh and byte 13 = A2h, the reading type is 6Fh and the
        // offset is 2.
        return isSystem() ? ReadingType.parse(getSensorType(), getEventType() & 0x7f, raw[13] & 0xf) : null;
    }

    /** @return the direction of a system event, else null */
    public EventDirection getEventDirection() {
        if (!isSystem()) {
            return null;
        }
        // Bit 7 of byte 12 clear means assertion, so 81h gives a deassertion.
        return (raw[12] & 0x80) == 0 ? EventDirection.Assertion : EventDirection.Deassertion;
    }

    /** @return the 3 event data bytes of a system event, else null */
    public byte[] getEventData() {
        // Bytes 13 to 15, as a fresh copy on each call.
        return isSystem() ? Arrays.copyOfRange(raw, 13, LENGTH) : null;
    }

    /** @return the IANA enterprise number of an OEM timestamped record, else null */
    public Integer getManufacturerId() {
        if (getRecordType() != SelRecordType.OemTimestamped) {
            return null;
        }
        // The three bytes 7 to 9, least significant first.
        return TypeConverter.littleEndianByteArrayToInt(Arrays.copyOfRange(raw, 7, 10));
    }

    /** @return the OEM-defined bytes of an OEM record, else null */
    public byte[] getOemData() {
        // Timestamped OEM data is bytes 10 to 15 (6 bytes) and non-timestamped OEM data is bytes 3
        // to 15 (13 bytes); Reserved and System records get null.
        return switch (getRecordType()) {
            case OemTimestamped -> Arrays.copyOfRange(raw, 10, LENGTH);
            case OemNonTimestamped -> Arrays.copyOfRange(raw, 3, LENGTH);
            default -> null;
        };
    }

    /**
     * Decodes byte 2 again on each call; nothing is cached.
     */
    private boolean isSystem() {
        return getRecordType() == SelRecordType.System;
    }
}
