/*
 * Carries one SOL packet, either built from its fields for sending or decoded from received bytes.
 * Both paths use the same 4-byte header: packet sequence, acknowledged sequence, accepted count,
 * and the operation or status byte. The characters follow the header, and getPayloadData writes
 * the fields back in that order.
 */
package org.brilevio.ipmi.core.coding.payload.sol;

import java.util.Arrays;

import org.brilevio.ipmi.core.coding.payload.IpmiPayload;
import org.brilevio.ipmi.core.common.TypeConverter;

/**
 * A Serial over LAN packet: packet sequence number, acknowledged sequence number, accepted character
 * count, operation (to the BMC) or status (from the BMC) bits, then the character data.
 */
public class SolMessage extends IpmiPayload {

    private static final int HEADER_LENGTH = 4;

    private final int sequenceNumber;
    private final int ackSequenceNumber;
    private final int acceptedCharacters;
    private final int operationStatus;
    private final byte[] data;

    /**
     * @param sequenceNumber 1 to 15, or 0 for a packet that only acknowledges
     * @param ackSequenceNumber the sequence number acknowledged, or 0 for none
     */
    public SolMessage(int sequenceNumber, int ackSequenceNumber, int acceptedCharacters, int operationStatus,
            byte[] data) {
        this.sequenceNumber = sequenceNumber;
        this.ackSequenceNumber = ackSequenceNumber;
        this.acceptedCharacters = acceptedCharacters;
        this.operationStatus = operationStatus;
        // The array is held as given, and getPayloadData reads its length, so it must not be null;
        // use an empty array for a packet without characters.
        this.data = data;
    }

    /**
     * Decodes a packet.
     *
     * @throws IllegalArgumentException when the packet is shorter than its header
     */
    public SolMessage(byte[] payload) {
        if (payload.length < HEADER_LENGTH) {
            throw new IllegalArgumentException("A SOL packet has at least " + HEADER_LENGTH + " bytes");
        }
        // Only the low 4 bits hold a sequence number, so any upper bits in the byte are dropped
        // and both numbers range from 0 to 15.
        this.sequenceNumber = payload[0] & 0x0f;
        this.ackSequenceNumber = payload[1] & 0x0f;
        // Read as unsigned, so a byte of 200 stays 200 rather than becoming -56.
        this.acceptedCharacters = TypeConverter.byteToInt(payload[2]);
        this.operationStatus = TypeConverter.byteToInt(payload[3]);
        // A packet of exactly 4 bytes yields an empty array, never null.
        this.data = Arrays.copyOfRange(payload, HEADER_LENGTH, payload.length);
    }

    public int getSequenceNumber() {
        return sequenceNumber;
    }

    public int getAckSequenceNumber() {
        return ackSequenceNumber;
    }

    public int getAcceptedCharacters() {
        return acceptedCharacters;
    }

    public int getOperationStatus() {
        return operationStatus;
    }

    /**
     * @return the character data, empty when there is none
     */
    public byte[] getData() {
        return data;
    }

    @Override
    public byte[] getPayloadData() {
        // The header takes fixed indexes 0 to 3, and the characters follow from index 4.
        final byte[] payload = new byte[HEADER_LENGTH + data.length];
        payload[0] = TypeConverter.intToByte(sequenceNumber);
        payload[1] = TypeConverter.intToByte(ackSequenceNumber);
        payload[2] = TypeConverter.intToByte(acceptedCharacters);
        payload[3] = TypeConverter.intToByte(operationStatus);
        System.arraycopy(data, 0, payload, HEADER_LENGTH, data.length);
        return payload;
    }
}
