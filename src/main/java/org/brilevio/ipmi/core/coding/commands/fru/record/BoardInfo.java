/*
 * Reads the first four type/length fields of a board info area into strings, using the area's
 * language byte to choose English decoding.
 */
package org.brilevio.ipmi.core.coding.commands.fru.record;

import org.brilevio.ipmi.core.common.TypeConverter;

/**
 * Board info area: version, length, language, manufacturing date (3 bytes), then the manufacturer,
 * product name, serial number, part number, FRU file ID and custom fields.
 */
public class BoardInfo extends FruRecord {

    private final String boardManufacturer;
    private final String boardProductName;
    private final String boardSerialNumber;
    private final String boardPartNumber;

    /**
     * @param fruData the FRU data
     * @param offset the start of the area, whose length and checksum the caller has checked
     * @throws IllegalArgumentException when a field runs past the area
     */
    public BoardInfo(byte[] fruData, int offset) {
        // Fields begin at 6, after version, length, language and the 3 date bytes, and byte 2 is
        // the language code; the FRU file ID and custom fields are not read.
        String[] fields = InfoAreaFields.read(fruData, offset, 6, TypeConverter.byteToInt(fruData[offset + 2]), 4);
        // Absent fields arrive as "" from InfoAreaFields, so these strings are never null.
        boardManufacturer = fields[0];
        boardProductName = fields[1];
        boardSerialNumber = fields[2];
        boardPartNumber = fields[3];
    }

    public String getBoardManufacturer() {
        return boardManufacturer;
    }

    public String getBoardProductName() {
        return boardProductName;
    }

    public String getBoardSerialNumber() {
        return boardSerialNumber;
    }

    public String getBoardPartNumber() {
        return boardPartNumber;
    }
}
