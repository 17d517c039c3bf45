/*
 * Decodes a received response once, in the constructor, checking both checksums and splitting the
 * bytes into the IpmiLanMessage fields. The encoded bytes are kept as a private copy, and each
 * call to getPayloadData hands back a fresh copy.
 */
package org.brilevio.ipmi.core.coding.payload.lan;

import java.util.Arrays;

import org.brilevio.ipmi.core.coding.payload.CompletionCode;
import org.brilevio.ipmi.core.common.TypeConverter;

/**
 * A response from a controller: the request's addresses swapped, the response network function,
 * the completion code and the data.
 */
public class IpmiLanResponse extends IpmiLanMessage {

    private final byte[] encoded;
    private final int rawCompletionCode;

    /**
     * Decodes an encoded response message.
     *
     * @throws IllegalArgumentException when the message is too short or a checksum is wrong
     */
    public IpmiLanResponse(byte[] encodedMessage) {
        // Eight bytes is the least that holds the header and its checksum, the requester part, the
        // command, the completion code and the final checksum, with no data.
        if (encodedMessage.length < 8) {
            throw new IllegalArgumentException("An IPMI response is at least 8 bytes: " + encodedMessage.length);
        }
        final int last = encodedMessage.length - 1;
        // The first checksum covers bytes 0 and 1; the second covers index 3 up to the byte before
        // the last, so a 10-byte message checks bytes 3 to 8 against byte 9.
        if (TypeConverter.checksum(encodedMessage, 0, 2) != encodedMessage[2]
                || TypeConverter.checksum(encodedMessage, 3, last - 3) != encodedMessage[last]) {
            throw new IllegalArgumentException("Wrong checksum in an IPMI response");
        }
        this.encoded = encodedMessage.clone();
        // Shifting right by 2 drops the LUN from the low 2 bits; the same applies to the sequence
        // number on the next line.
        this.networkFunctionCode = TypeConverter.byteToInt(encodedMessage[1]) >> 2;
        this.sequenceNumber = TypeConverter.byteToInt(encodedMessage[4]) >> 2;
        this.commandCode = encodedMessage[5];
        this.rawCompletionCode = TypeConverter.byteToInt(encodedMessage[6]);
        // The data runs from after the completion code up to, but not including, the final
        // checksum; for an 8-byte message it is empty, which getData reports as null.
        this.data = Arrays.copyOfRange(encodedMessage, 7, last);
    }

    public CompletionCode getCompletionCode() {
        return CompletionCode.parseInt(rawCompletionCode);
    }

    public int getRawCompletionCode() {
        return rawCompletionCode;
    }

    @Override
    public byte[] getPayloadData() {
        return encoded.clone();
    }
}
