/*
 * Keeps a private copy of the reply and decodes each field on demand, so a short reply fails only
 * in the getter that reaches past its end.
 */
package org.brilevio.ipmi.core.coding.commands.sdr;

import java.util.Date;

import org.brilevio.ipmi.core.coding.commands.ResponseData;
import org.brilevio.ipmi.core.coding.commands.sel.SelRecord;
import org.brilevio.ipmi.core.common.TypeConverter;

/**
 * The SDR repository info: version, record count (2 bytes), free space (2), most recent addition
 * and erase timestamps (4 each), operation support.
 */
public class GetSdrRepositoryInfoResponseData implements ResponseData {

    private final byte[] data;

    public GetSdrRepositoryInfoResponseData(byte[] data) {
        this.data = data.clone();
    }

    public int getRecordCount() {
        // Index 0 is the version, so the count sits at indexes 1 and 2, low byte first.
        return TypeConverter.byteToInt(data[1]) | TypeConverter.byteToInt(data[2]) << 8;
    }

    public Date getAdditionTimestamp() {
        return SelRecord.decodeTimestamp(data, 5);
    }

    public Date getEraseTimestamp() {
        return SelRecord.decodeTimestamp(data, 9);
    }
}
