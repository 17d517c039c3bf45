/*
 * Encodes and decodes RMCP+ session datagrams around a payload. Encoding takes the payload bytes,
 * encrypts them when the suite has a confidentiality algorithm, and fills the session header. When
 * the suite has an integrity algorithm, it then appends the pad, pad length, next header and an
 * authentication code computed over the finished bytes. Decoding runs the other way: it checks the
 * session ID and lengths, verifies the code before decrypting, and builds the payload according to
 * its type. Both sides need the same suite and keys, which the caller keeps for the session.
 */
package org.brilevio.ipmi.core.coding.protocol;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import org.brilevio.ipmi.core.coding.payload.IpmiPayload;
import org.brilevio.ipmi.core.coding.payload.lan.IpmiLanResponse;
import org.brilevio.ipmi.core.coding.security.CipherSuite;
import org.brilevio.ipmi.core.coding.security.ConfidentialityAlgorithm;
import org.brilevio.ipmi.core.coding.security.IntegrityAlgorithm;
import org.brilevio.ipmi.core.common.TypeConverter;

/**
 * An IPMI v2.0 (RMCP+) message: authentication type 06h, the payload type with its encrypted and
 * authenticated bits, session ID, session sequence number and a two-byte payload length, then the
 * payload, encrypted under the suite's confidentiality algorithm. With an integrity algorithm, a
 * trailer follows: integrity pad, pad length, next header 07h and the authentication code of
 * everything from the authentication type on.
 */
public class Ipmi20Message extends IpmiMessage {

    private static final byte AUTH_TYPE_RMCP_PLUS = 0x06;
    private static final byte NEXT_HEADER = 0x07;
    private static final int ENCRYPTED = 0x80;
    private static final int AUTHENTICATED = 0x40;
    private static final int SESSION_HEADER = Rmcp.HEADER_LENGTH;
    /**
     * The session header is 12 bytes (authentication type, payload type, a 4-byte session ID, a
     * 4-byte sequence number and a 2-byte length), so the payload starts at 16.
     */
    private static final int PAYLOAD_OFFSET = SESSION_HEADER + 12;

    private final PayloadType payloadType;
    private final int sessionId;
    private final int sessionSequenceNumber;

    public Ipmi20Message(PayloadType payloadType, int sessionId, int sessionSequenceNumber, IpmiPayload payload) {
        this.payloadType = payloadType;
        this.sessionId = sessionId;
        this.sessionSequenceNumber = sessionSequenceNumber;
        setPayload(payload);
    }

    public PayloadType getPayloadType() {
        return payloadType;
    }

    /**
     * Encodes the message under the algorithms of the suite; {@link CipherSuite#getEmpty()} and null
     * keys outside a session.
     *
     * @param integrityKey the key of the integrity algorithm
     * @param k2 the key of the confidentiality algorithm
     */
    public byte[] encode(CipherSuite suite, byte[] integrityKey, byte[] k2) throws GeneralSecurityException {
        final IntegrityAlgorithm integrity = suite.getIntegrityAlgorithm();
        // The flags follow the suite rather than the message, so every message sent in a session
        // is encrypted and authenticated alike.
        final boolean encrypted = suite.getConfidentialityAlgorithm() != ConfidentialityAlgorithm.None;
        final boolean authenticated = integrity != IntegrityAlgorithm.None;
        byte[] payload = getPayload().getPayloadData();
        if (encrypted) {
            payload = suite.getConfidentialityAlgorithm().encrypt(k2, payload);
        }
        final int end = PAYLOAD_OFFSET + payload.length;
        // The pad makes the length from the authentication type to the next header a multiple of 4.
        final int pad = authenticated ? (4 - (end - SESSION_HEADER + 2) % 4) % 4 : 0;
        final int codeOffset = end + pad + 2;
        // Without an integrity algorithm the message ends right after the payload, with no
        // trailer.
        final byte[] message = new byte[authenticated ? codeOffset + integrity.getLength() : end];
        Rmcp.writeHeader(message);
        message[SESSION_HEADER] = AUTH_TYPE_RMCP_PLUS;
        // The payload type code takes the low 6 bits; bit 7 marks encryption and bit 6 marks
        // authentication.
        message[SESSION_HEADER + 1] = TypeConverter.intToByte(payloadType.getCode()
                | (encrypted ? ENCRYPTED : 0) | (authenticated ? AUTHENTICATED : 0));
        System.arraycopy(TypeConverter.intToLittleEndianByteArray(sessionId), 0, message, SESSION_HEADER + 2, 4);
        System.arraycopy(TypeConverter.intToLittleEndianByteArray(sessionSequenceNumber), 0, message,
                SESSION_HEADER + 6, 4);
        // When encrypted, this is the encrypted length including the IV. It is written low byte
        // first, then high byte.
        message[SESSION_HEADER + 10] = TypeConverter.intToByte(payload.length);
        message[SESSION_HEADER + 11] = TypeConverter.intToByte(payload.length >> 8);
        System.arraycopy(payload, 0, message, PAYLOAD_OFFSET, payload.length);
        if (authenticated) {
            Arrays.fill(message, end, end + pad, (byte) 0xff);
            message[end + pad] = TypeConverter.intToByte(pad);
            message[end + pad + 1] = NEXT_HEADER;
            // The code must be computed last, once the pad, pad length and next header are in
            // place, because it covers everything from the authentication type up to the code
            // itself.
            final byte[] code = integrity.authCode(integrityKey, message, SESSION_HEADER, codeOffset - SESSION_HEADER);
            System.arraycopy(code, 0, message, codeOffset, code.length);
        }
        return message;
    }

    /**
     * Decodes a datagram of the session, checking its authentication code under the suite's
     * integrity algorithm and decrypting an encrypted payload. An IPMI payload becomes an
     * {@link IpmiLanResponse}; any other keeps its bytes.
     *
     * @param sessionId the remote console's session ID, 0 outside a session
     * @return the message, null when the datagram is not an IPMI v2.0 message of the session or its
     *         authentication code is wrong
     * @throws IllegalArgumentException when the payload is malformed
     */
    public static Ipmi20Message decode(byte[] datagram, int length, int sessionId, CipherSuite suite,
            byte[] integrityKey, byte[] k2) throws GeneralSecurityException {
        // A datagram of another format, too short for the session header, or carrying another
        // session ID yields null rather than an error.
        if (!Rmcp.isIpmi(datagram, length) || length < PAYLOAD_OFFSET
                || datagram[SESSION_HEADER] != AUTH_TYPE_RMCP_PLUS
                || readInt(datagram, SESSION_HEADER + 2) != sessionId) {
            return null;
        }
        final int flags = TypeConverter.byteToInt(datagram[SESSION_HEADER + 1]);
        final int payloadLength = TypeConverter.byteToInt(datagram[SESSION_HEADER + 10])
                | TypeConverter.byteToInt(datagram[SESSION_HEADER + 11]) << 8;
        final IntegrityAlgorithm integrity = suite.getIntegrityAlgorithm();
        // The suite alone decides where the code starts; the datagram's pad-length and next-header
        // bytes are never read. The declared payload must end at or before that point.
        final int codeOffset = length - integrity.getLength();
        if (PAYLOAD_OFFSET + payloadLength > codeOffset) {
            return null;
        }
        // When the suite has an integrity algorithm, a datagram without the authenticated bit, or
        // with a code that differs, is dropped, and this check comes before any decryption.
        // Without an integrity algorithm the bit is not examined.
        if (integrity != IntegrityAlgorithm.None && ((flags & AUTHENTICATED) == 0
                || !MessageDigest.isEqual(integrity.authCode(integrityKey, datagram, SESSION_HEADER,
                        codeOffset - SESSION_HEADER), Arrays.copyOfRange(datagram, codeOffset, length)))) {
            return null;
        }
        // Decryption follows the datagram's own encrypted bit rather than the suite, and the bytes
        // passed on include the leading IV.
        final byte[] payload = (flags & ENCRYPTED) != 0
                ? suite.getConfidentialityAlgorithm().decrypt(k2, datagram, PAYLOAD_OFFSET, payloadLength)
                : Arrays.copyOfRange(datagram, PAYLOAD_OFFSET, PAYLOAD_OFFSET + payloadLength);
        // Bits 7 and 6 are stripped first; a type missing from PayloadType throws
        // IllegalArgumentException.
        final PayloadType type = PayloadType.parseInt(flags & 0x3f);
        // Session setup and SOL payloads keep their raw bytes in an anonymous payload, for the
        // caller to parse.
        final IpmiPayload decoded = type == PayloadType.Ipmi ? new IpmiLanResponse(payload) : new IpmiPayload() {
            @Override
            public byte[] getPayloadData() {
                return payload;
            }
        };
        // The sequence number comes from the datagram, while the session ID is the one passed in,
        // already shown to match.
        return new Ipmi20Message(type, sessionId, readInt(datagram, SESSION_HEADER + 6), decoded);
    }

    private static int readInt(byte[] data, int offset) {
        // Reads the four bytes starting at offset as an int, low byte first.
        return TypeConverter.littleEndianByteArrayToInt(Arrays.copyOfRange(data, offset, offset + 4));
    }
}
