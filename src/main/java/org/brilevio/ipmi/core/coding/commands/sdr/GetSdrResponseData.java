/*
 * Splits a Get SDR reply once, at construction, into the next record ID and a private copy of the
 * remaining bytes.
 */
package org.brilevio.ipmi.core.coding.commands.sdr;

import java.util.Arrays;

import org.brilevio.ipmi.core.coding.commands.ResponseData;
import org.brilevio.ipmi.core.common.TypeConverter;

/**
 * The ID of the next record (2 bytes, FFFFh after the last one), then the bytes read.
 */
public class GetSdrResponseData implements ResponseData {

    private final int nextRecordId;
    private final byte[] sensorRecordData;

    public GetSdrResponseData(byte[] data) {
        nextRecordId = TypeConverter.byteToInt(data[0]) | TypeConverter.byteToInt(data[1]) << 8;
        // A reply of exactly 2 bytes leaves an empty array, and a shorter one throws.
        sensorRecordData = Arrays.copyOfRange(data, 2, data.length);
    }

    public int getNextRecordId() {
        return nextRecordId;
    }

    /** @return the bytes read, possibly fewer than asked for */
    public byte[] getSensorRecordData() {
        // Returns a copy again, so callers cannot alter the stored bytes.
        return sensorRecordData.clone();
    }
}
