/*
 * Stateless helpers that convert between IPMI byte layouts and Java values: unsigned byte reads,
 * little-endian 32-bit integers, the two's complement checksum, and the BCD plus and packed 6-bit
 * ASCII text of FRU fields. Every method works on the given array or range in place and keeps no
 * state between calls.
 */
package org.brilevio.ipmi.core.common;

/**
 * Conversions between the byte layouts of IPMI messages and Java values.
 */
public final class TypeConverter {

    /**
     * Characters of the FRU BCD plus encoding, indexed by the 4-bit code.
     */
    private static final String BCD_PLUS = "0123456789 -.???";

    private TypeConverter() {
    }

    /**
     * @return the unsigned value of the byte, 0 to 255
     */
    public static int byteToInt(byte value) {
        // Masking undoes sign extension: the byte 0xF0 is -16 as a Java byte, and & 0xff turns it
        // into 240.
        return value & 0xff;
    }

    /**
     * @return the low 8 bits of the value
     */
    public static byte intToByte(int value) {
        return (byte) value;
    }

    /**
     * @return the byte with the bit at the given position (0 is the least significant) set
     */
    public static byte setBitOnPosition(int position, byte value) {
        return (byte) (value | (1 << position));
    }

    /**
     * @return the 4 bytes of the value, least significant first
     */
    public static byte[] intToLittleEndianByteArray(int value) {
        return new byte[] { (byte) value, (byte) (value >>> 8), (byte) (value >>> 16), (byte) (value >>> 24) };
    }

    /**
     * @return the value of up to 4 bytes, least significant first
     */
    public static int littleEndianByteArrayToInt(byte[] value) {
        int result = 0;
        // Only the first 4 bytes count. Walking from the highest index and shifting left leaves
        // value[0] in the low byte, so {0x01, 0x02} gives 0x0201 = 513 and an empty array gives 0.
        for (int i = Math.min(value.length, 4) - 1; i >= 0; i--) {
            result = (result << 8) | byteToInt(value[i]);
        }
        return result;
    }

    /**
     * @return the two's complement checksum of the bytes, so that the bytes plus the checksum sum
     *         to zero; 0 for bytes that end with their checksum
     */
    public static byte checksum(byte[] bytes, int offset, int length) {
        int sum = 0;
        for (int i = offset; i < offset + length; i++) {
            sum += byteToInt(bytes[i]);
        }
        // Only the low 8 bits of the negated sum are kept. For bytes 0x20 and 0x18 the sum is
        // 0x38, -0x38 truncates to 0xC8, and 0x38 + 0xC8 = 0x100, which is zero modulo 256.
        return intToByte(-sum);
    }

    /**
     * Decodes FRU type code 1: two BCD plus characters a byte, the high nibble first.
     */
    public static String decodeBcdPlus(byte[] data) {
        StringBuilder text = new StringBuilder(data.length * 2);
        for (byte b : data) {
            // b >> 4 sign-extends negative bytes, so the & 0xf keeps the index within 0 to 15. For
            // example, 0x12 decodes to "12", and nibble 0xA decodes to a space that trim drops at
            // the ends.
            text.append(BCD_PLUS.charAt((b >> 4) & 0xf)).append(BCD_PLUS.charAt(b & 0xf));
        }
        return text.toString().trim();
    }

    /**
     * Decodes FRU type code 2: packed 6-bit ASCII, four characters in three bytes, each code
     * taken least significant bits first and offset from the space character.
     */
    public static String decode6bitAscii(byte[] data) {
        StringBuilder text = new StringBuilder(data.length * 4 / 3);
        int bits = 0;
        int count = 0;
        for (byte b : data) {
            // Each new byte goes above the count leftover bits, so codes come from the lowest bits
            // first. Three bytes give 24 bits, which is exactly four 6-bit codes. Fewer than 6
            // bits left at the end are dropped.
            bits |= byteToInt(b) << count;
            count += 8;
            while (count >= 6) {
                // Code 0 maps to a space and code 0x10 maps to '0' (0x20 + 0x10 = 0x30).
                text.append((char) (0x20 + (bits & 0x3f)));
                bits >>>= 6;
                count -= 6;
            }
        }
        return text.toString().trim();
    }
}
