/*
 * Reads the first five type/length fields of a product info area and keeps four of them as
 * strings.
 */
package org.brilevio.ipmi.core.coding.commands.fru.record;

import org.brilevio.ipmi.core.common.TypeConverter;

/**
 * Product info area: version, length, language, then the manufacturer, product name, part/model
 * number, version, serial number, asset tag, FRU file ID and custom fields.
 */
public class ProductInfo extends FruRecord {

    private final String manufacturerName;
    private final String productName;
    private final String productModelNumber;
    private final String productSerialNumber;

    /**
     * @param fruData the FRU data
     * @param offset the start of the area, whose length and checksum the caller has checked
     * @throws IllegalArgumentException when a field runs past the area
     */
    public ProductInfo(byte[] fruData, int offset) {
        // Fields begin at 3, after version, length and language; five are read so that the serial
        // number at index 4 is reached, and the version at index 3 is dropped.
        String[] fields = InfoAreaFields.read(fruData, offset, 3, TypeConverter.byteToInt(fruData[offset + 2]), 5);
        // Absent fields arrive as "" from InfoAreaFields, never null.
        manufacturerName = fields[0];
        productName = fields[1];
        productModelNumber = fields[2];
        productSerialNumber = fields[4];
    }

    public String getManufacturerName() {
        return manufacturerName;
    }

    public String getProductName() {
        return productName;
    }

    public String getProductModelNumber() {
        return productModelNumber;
    }

    public String getProductSerialNumber() {
        return productSerialNumber;
    }
}
