/*
 * Holds the inbound payload size and the UDP port decoded from an Activate Payload reply; both
 * fields stay 0 until decode is called.
 */
package org.brilevio.ipmi.core.coding.commands.payload;

import org.brilevio.ipmi.core.coding.commands.ResponseData;
import org.brilevio.ipmi.core.common.TypeConverter;

/**
 * The response to Activate Payload: auxiliary data, the largest payloads each way and the UDP port
 * of the payload.
 */
public abstract class ActivatePayloadResponseData implements ResponseData {

    private int inboundPayloadSize;
    private int payloadUdpPortNumber;

    /**
     * Fills the fields from the 12 response bytes.
     */
    void decode(byte[] data) {
        // Bytes 4-5 and 8-9 are read LS byte first; bytes 0-3 and 6-7 are not kept.
        inboundPayloadSize = unsignedShort(data, 4);
        payloadUdpPortNumber = unsignedShort(data, 8);
    }

    private static int unsignedShort(byte[] data, int offset) {
        // Bytes 0x6F, 0x02 give 0x026F = 623.
        return TypeConverter.byteToInt(data[offset]) | TypeConverter.byteToInt(data[offset + 1]) << 8;
    }

    /**
     * @return the largest payload the BMC accepts from the console, in bytes
     */
    public int getInboundPayloadSize() {
        return inboundPayloadSize;
    }

    /**
     * @return the UDP port on which the BMC exchanges the payload
     */
    public int getPayloadUdpPortNumber() {
        return payloadUdpPortNumber;
    }
}
