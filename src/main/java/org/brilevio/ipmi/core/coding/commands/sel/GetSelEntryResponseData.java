/*
 * Splits a Get SEL Entry response into the next record ID and a SelRecord over the bytes that
 * follow it.
 */
package org.brilevio.ipmi.core.coding.commands.sel;

import java.util.Arrays;

import org.brilevio.ipmi.core.coding.commands.ResponseData;
import org.brilevio.ipmi.core.common.TypeConverter;

/**
 * The ID of the next entry (2 bytes, FFFFh after the last one), then the 16-byte record.
 */
public class GetSelEntryResponseData implements ResponseData {

    private final int nextRecordId;
    private final SelRecord selRecord;

    public GetSelEntryResponseData(byte[] data) {
        // Low byte first; << binds tighter than |, so only data[1] is shifted, and 34h, 12h give
        // 1234h.
        nextRecordId = TypeConverter.byteToInt(data[0]) | TypeConverter.byteToInt(data[1]) << 8;
        selRecord = new SelRecord(Arrays.copyOfRange(data, 2, 2 + SelRecord.LENGTH));
    }

    public int getNextRecordId() {
        return nextRecordId;
    }

    public SelRecord getSelRecord() {
        return selRecord;
    }
}
