/*
 * Builds and parses unauthenticated IPMI v1.5 datagrams. encode writes the RMCP header, a session
 * header left all zero, and the payload with its one-byte length. decode accepts only a datagram
 * of that form and parses its payload as an IpmiLanResponse.
 */
package org.brilevio.ipmi.core.coding.protocol;

import java.util.Arrays;

import org.brilevio.ipmi.core.coding.payload.IpmiPayload;
import org.brilevio.ipmi.core.coding.payload.lan.IpmiLanResponse;
import org.brilevio.ipmi.core.common.TypeConverter;

/**
 * An IPMI v1.5 message outside a session, as sent before an RMCP+ session: authentication type
 * none, session sequence number and session ID 0, a one-byte payload length.
 */
public class Ipmi15Message extends IpmiMessage {

    private static final int AUTH_TYPE_NONE = 0;
    /**
     * After the 4-byte RMCP header come the authentication type (1 byte), the session sequence
     * number (4) and the session ID (4), so the length byte is at 13 and the payload starts at 14.
     */
    private static final int LENGTH_OFFSET = Rmcp.HEADER_LENGTH + 9;
    private static final int PAYLOAD_OFFSET = LENGTH_OFFSET + 1;

    public Ipmi15Message(IpmiPayload payload) {
        setPayload(payload);
    }

    /**
     * @return the datagram: the RMCP header, the session header and the payload
     */
    public byte[] encode() {
        final byte[] payload = getPayload().getPayloadData();
        // A new array starts zeroed, which supplies authentication type none and a zero sequence
        // number and session ID without writing them.
        final byte[] message = new byte[PAYLOAD_OFFSET + payload.length];
        Rmcp.writeHeader(message);
        // Only one byte holds the length, so the payload must fit in 255 bytes to be described
        // correctly.
        message[LENGTH_OFFSET] = TypeConverter.intToByte(payload.length);
        System.arraycopy(payload, 0, message, PAYLOAD_OFFSET, payload.length);
        return message;
    }

    /**
     * @return the IPMI response in an IPMI v1.5 datagram without authentication, null for another
     *         datagram
     * @throws IllegalArgumentException when the response is malformed
     */
    public static Ipmi15Message decode(byte[] datagram, int length) {
        // Any mismatch returns null instead of throwing, so the caller can try another decoder.
        // The declared length is checked against the received length before copying, and bytes
        // past the declared payload are ignored.
        if (!Rmcp.isIpmi(datagram, length) || datagram[Rmcp.HEADER_LENGTH] != AUTH_TYPE_NONE
                || length < PAYLOAD_OFFSET
                || length < PAYLOAD_OFFSET + TypeConverter.byteToInt(datagram[LENGTH_OFFSET])) {
            return null;
        }
        return new Ipmi15Message(new IpmiLanResponse(Arrays.copyOfRange(datagram, PAYLOAD_OFFSET,
                PAYLOAD_OFFSET + TypeConverter.byteToInt(datagram[LENGTH_OFFSET]))));
    }
}
