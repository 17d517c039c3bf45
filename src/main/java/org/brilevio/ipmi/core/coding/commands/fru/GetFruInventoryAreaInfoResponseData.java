/*
 * Decodes a 3-byte Get FRU Inventory Area Info reply into the area size and the access unit.
 */
package org.brilevio.ipmi.core.coding.commands.fru;

import org.brilevio.ipmi.core.coding.commands.ResponseData;
import org.brilevio.ipmi.core.common.TypeConverter;

/**
 * The response to Get FRU Inventory Area Info: the area size in bytes, LS byte first, then the
 * access unit in bit 0 of byte 3.
 */
public class GetFruInventoryAreaInfoResponseData implements ResponseData {

    private final int fruInventoryAreaSize;
    private final BaseUnit fruUnit;

    /**
     * @throws IllegalArgumentException when the data is null or shorter than 3 bytes
     */
    public GetFruInventoryAreaInfoResponseData(byte[] data) {
        if (data == null || data.length < 3) {
            throw new IllegalArgumentException("Get FRU Inventory Area Info returns at least 3 bytes");
        }
        // LS byte first: bytes 0x00, 0x02 give 0x00 | 0x02 << 8 = 512; the shift binds tighter
        // than OR, so no parentheses are needed.
        fruInventoryAreaSize = TypeConverter.byteToInt(data[0]) | TypeConverter.byteToInt(data[1]) << 8;
        // Only bit 0 of byte 3 is read; when it is set the unit is Words.
        fruUnit = (data[2] & 1) != 0 ? BaseUnit.Words : BaseUnit.Bytes;
    }

    /** @return the size of the FRU inventory area in bytes */
    public int getFruInventoryAreaSize() {
        return fruInventoryAreaSize;
    }

    /** @return the unit of the offsets and counts of Read FRU Data */
    public BaseUnit getFruUnit() {
        return fruUnit;
    }
}
