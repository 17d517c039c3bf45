/*
 * Encodes a request in the LAN message layout. A first part, addressed to the responder, is
 * guarded by its own checksum; then come the requester, sequence, command and data, guarded by a
 * second checksum.
 */
package org.brilevio.ipmi.core.coding.payload.lan;

import org.brilevio.ipmi.core.common.TypeConverter;

/**
 * A request to a controller, from the remote console software ID.
 */
public class IpmiLanRequest extends IpmiLanMessage {

    private byte responderAddress = BMC_ADDRESS;
    private int responderLun;

    public IpmiLanRequest(NetworkFunction networkFunction, byte commandCode, byte[] data, byte sequenceNumber) {
        this(networkFunction.getCode(), commandCode, data, sequenceNumber);
    }

    public IpmiLanRequest(int networkFunctionCode, byte commandCode, byte[] data, byte sequenceNumber) {
        this.networkFunctionCode = networkFunctionCode;
        this.commandCode = commandCode;
        this.data = data;
        // Only the low 6 bits are kept because the number shares its byte with the 2-bit requester
        // LUN; 65 (0x41) becomes 1.
        this.sequenceNumber = sequenceNumber & 0x3f;
    }

    public void setResponderAddress(byte responderAddress) {
        this.responderAddress = responderAddress;
    }

    /**
     * @param responderLun the LUN of the responder, 0 to 3
     */
    public void setResponderLun(int responderLun) {
        this.responderLun = responderLun & 0x3;
    }

    @Override
    public byte[] getPayloadData() {
        final int dataLength = data == null ? 0 : data.length;
        final byte[] message = new byte[7 + dataLength];
        message[0] = responderAddress;
        // The network function goes in the upper 6 bits and the responder LUN in the lower 2;
        // network function 06h with LUN 0 gives 18h.
        message[1] = TypeConverter.intToByte(networkFunctionCode << 2 | responderLun);
        // Checksum over the two bytes just written, indexes 0 and 1.
        message[2] = TypeConverter.checksum(message, 0, 2);
        message[3] = REMOTE_CONSOLE_ADDRESS;
        // The requester LUN is 0.
        message[4] = TypeConverter.intToByte(sequenceNumber << 2);
        message[5] = commandCode;
        if (dataLength > 0) {
            System.arraycopy(data, 0, message, 6, dataLength);
        }
        // The second checksum covers 3 + dataLength bytes from index 3, that is from the requester
        // address through the last data byte; it fills the last of the 7 + dataLength slots.
        message[6 + dataLength] = TypeConverter.checksum(message, 3, 3 + dataLength);
        return message;
    }
}
