/*
 * Base type of decoded repository records. It has a factory that picks the subclass by the record
 * type byte, and a shared ID string decoder that subclasses call with their type/length index.
 */
package org.brilevio.ipmi.core.coding.commands.sdr.record;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.brilevio.ipmi.core.common.TypeConverter;

/**
 * A record of the Sensor Data Repository. Byte indexes in the subclasses are 0-based: the spec's
 * byte n is index n - 1.
 */
public abstract class SensorRecord {

    /**
     * Decodes a whole record: its 5-byte header (record ID, SDR version, record type, length) and
     * the body.
     *
     * @throws IllegalArgumentException for a record type the specification does not define
     */
    public static SensorRecord populateSensorRecord(byte[] recordData) {
        // Index 3 is the record type, after the 2-byte record ID and the version byte.
        final int type = TypeConverter.byteToInt(recordData[3]);
        return switch (type) {
            case 0x01 -> new FullSensorRecord(recordData);
            case 0x02 -> new CompactSensorRecord(recordData);
            case 0x11 -> new FruDeviceLocatorRecord(recordData);
            case 0x12 -> new ManagementControllerDeviceLocatorRecord(recordData);
            // Event-only, entity association, device-relative entity association, generic device
            // locator, MC confirmation, BMC message channel info and OEM records.
            case 0x03, 0x08, 0x09, 0x10, 0x13, 0x14, 0xc0 -> new UndecodedRecord();
            // Any other code, such as 05h, throws; %02X shows it as two hex digits.
            default -> throw new IllegalArgumentException(String.format("Unknown SDR record type %02Xh", type));
        };
    }

    /**
     * Decodes the ID string whose type/length byte is at the index: bits 7:6 give the type (01b
     * BCD plus, 10b 6-bit packed ASCII, else 8-bit ASCII + Latin 1), bits 4:0 the byte count.
     */
    protected static String decodeIdString(byte[] data, int index) {
        // Bits 4:0 allow up to 31 text bytes, which start right after this byte; the index itself
        // must lie within data.
        final int typeLength = TypeConverter.byteToInt(data[index]);
        // Bytes missing at the end of a short record read as 00h, which trim() drops.
        final byte[] text = Arrays.copyOfRange(data, index + 1, index + 1 + (typeLength & 0x1f));
        // Type 0 also takes the Latin 1 path, and only that path trims.
        return switch (typeLength >> 6) {
            case 1 -> TypeConverter.decodeBcdPlus(text);
            case 2 -> TypeConverter.decode6bitAscii(text);
            default -> new String(text, StandardCharsets.ISO_8859_1).trim();
        };
    }
}
