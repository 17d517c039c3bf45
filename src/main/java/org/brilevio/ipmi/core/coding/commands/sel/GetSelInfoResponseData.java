/*
 * Keeps a copy of the SEL info bytes and decodes each field when its getter is called, reusing
 * SelRecord's timestamp decoder.
 */
package org.brilevio.ipmi.core.coding.commands.sel;

import java.util.Date;

import org.brilevio.ipmi.core.coding.commands.ResponseData;
import org.brilevio.ipmi.core.common.TypeConverter;

/**
 * The SEL info: version, entry count (2 bytes), free space (2), most recent addition and erase
 * timestamps (4 each), operation support.
 */
public class GetSelInfoResponseData implements ResponseData {

    private final byte[] data;

    public GetSelInfoResponseData(byte[] data) {
        this.data = data.clone();
    }

    public int getEntriesCount() {
        // Indexes 1 and 2, low byte first, after the version byte.
        return TypeConverter.byteToInt(data[1]) | TypeConverter.byteToInt(data[2]) << 8;
    }

    public Date getAdditionTimestamp() {
        return SelRecord.decodeTimestamp(data, 5);
    }

    public Date getEraseTimestamp() {
        // Index 9 follows the addition timestamp's four bytes at indexes 5 to 8.
        return SelRecord.decodeTimestamp(data, 9);
    }
}
