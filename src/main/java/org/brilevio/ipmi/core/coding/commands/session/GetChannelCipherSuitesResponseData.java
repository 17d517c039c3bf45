/*
 * Drops the channel number from one Get Channel Cipher Suites reply and keeps the rest, copied in
 * and copied out, so the stored bytes never change after construction.
 */
package org.brilevio.ipmi.core.coding.commands.session;

import java.util.Arrays;

import org.brilevio.ipmi.core.coding.commands.ResponseData;

/**
 * One part of the cipher suite record list, after the channel number.
 */
public class GetChannelCipherSuitesResponseData implements ResponseData {

    private final byte[] recordData;

    /**
     * @throws IllegalArgumentException when the data lacks the channel number
     */
    public GetChannelCipherSuitesResponseData(byte[] data) {
        if (data == null) {
            throw new IllegalArgumentException("Invalid response length");
        }
        // An empty array fails here as well, since copyOfRange rejects a start of 1 beyond an end
        // of 0; a one-byte reply gives empty record data.
        this.recordData = Arrays.copyOfRange(data, 1, data.length);
    }

    public byte[] getRecordData() {
        return recordData.clone();
    }
}
