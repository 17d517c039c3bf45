/*
 * Walks the type/length fields of an info area from a given start and decodes each one through
 * FruRecord.decodeString. The walk stops at the requested count, at the checksum byte or at the
 * 0xC1 end marker.
 */
package org.brilevio.ipmi.core.coding.commands.fru.record;

import java.util.Arrays;

import org.brilevio.ipmi.core.common.TypeConverter;

/**
 * Reads the type/length fields of a chassis, board or product info area.
 */
final class InfoAreaFields {

    /** The type/length byte that ends the fields */
    private static final byte END_OF_FIELDS = (byte) 0xC1;

    private InfoAreaFields() {
    }

    /**
     * @param fruData the FRU data
     * @param offset the start of the area, whose byte 1 is its length in 8-byte units
     * @param first the offset of the first field in the area
     * @param language the language code of the area: 0 and 25 are English
     * @param count how many fields to read
     * @return the first {@code count} fields, "" for those past the end marker
     * @throws IllegalArgumentException when a field runs past the area
     */
    static String[] read(byte[] fruData, int offset, int first, int language, int count) {
        // The last byte of the area is its checksum.
        int end = offset + TypeConverter.byteToInt(fruData[offset + 1]) * 8 - 1;
        String[] fields = new String[count];
        // Fields that are never reached keep "" instead of null.
        Arrays.fill(fields, "");
        int field = offset + first;
        // The end marker is tested before its low bits could be read as a size; a field that
        // starts on the checksum byte also stops the walk.
        for (int n = 0; n < count && field < end && fruData[field] != END_OF_FIELDS; n++) {
            // Bits 7:6 are the type code, bits 5:0 the number of data bytes.
            int size = fruData[field] & 0x3f;
            if (field + 1 + size > end) {
                throw new IllegalArgumentException("Field at offset " + field + " runs past the end of its area");
            }
            // A type/length byte of 0xC5 gives type 3 and 5 data bytes, which are copied out and
            // passed with the English flag.
            fields[n] = FruRecord.decodeString(TypeConverter.byteToInt(fruData[field]) >> 6,
                    Arrays.copyOfRange(fruData, field + 1, field + 1 + size), language == 0 || language == 25);
            field += 1 + size;
        }
        return fields;
    }
}
