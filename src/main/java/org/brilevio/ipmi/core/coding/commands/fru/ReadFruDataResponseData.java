/*
 * Keeps the data bytes of one Read FRU Data reply, dropping the leading count byte.
 */
package org.brilevio.ipmi.core.coding.commands.fru;

import java.util.Arrays;

import org.brilevio.ipmi.core.coding.commands.ResponseData;

/**
 * The response to Read FRU Data: the count returned, then the data read.
 */
public class ReadFruDataResponseData implements ResponseData {

    private final byte[] fruData;

    /**
     * @throws IllegalArgumentException when the data is null or empty
     */
    public ReadFruDataResponseData(byte[] data) {
        if (data == null || data.length < 1) {
            throw new IllegalArgumentException("Read FRU Data returns at least the count");
        }
        // A reply holding only the count gives an empty array; the count itself is not checked
        // against the bytes that follow.
        fruData = Arrays.copyOfRange(data, 1, data.length);
    }

    /** @return the bytes read, after the count byte */
    public byte[] getFruData() {
        return fruData.clone();
    }
}
