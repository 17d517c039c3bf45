/*
 * Parses the Open Session Response and exposes only the managed system's session ID, from bytes 8
 * to 11. Its package-private helpers run the status check and the length check and read four-byte
 * little-endian values, and the RAKP 2 and RAKP 4 parsers use them too.
 */
package org.brilevio.ipmi.core.coding.commands.session;

import java.util.Arrays;

import org.brilevio.ipmi.core.coding.payload.lan.IPMIException;
import org.brilevio.ipmi.core.common.TypeConverter;

/**
 * The RMCP+ Open Session Response: the status code, then the remote console's and the managed
 * system's session IDs and the accepted algorithms.
 */
public class OpenSessionResponse {

    private final byte[] data;

    /**
     * @throws IPMIException for an error status code
     * @throws IllegalArgumentException when the message is too short
     */
    public OpenSessionResponse(byte[] data) throws IPMIException {
        // 12 bytes reach the end of the managed system's session ID.
        checkStatus(data, 12);
        this.data = data.clone();
    }

    public int getManagedSystemSessionId() {
        return readInt(data, 8);
    }

    /**
     * Checks a session setup message from the BMC: message tag, status code, two bytes, the remote
     * console's session ID and the rest.
     */
    static void checkStatus(byte[] data, int minimumLength) throws IPMIException {
        // The two-byte check comes first so that data[1] can be read; the status is checked before
        // the full length, so a short reply with an error status raises IPMIException instead of
        // IllegalArgumentException.
        if (data.length < 2) {
            throw new IllegalArgumentException("Invalid session setup message length");
        }
        if (data[1] != 0) {
            throw new IPMIException(TypeConverter.byteToInt(data[1]));
        }
        if (data.length < minimumLength) {
            throw new IllegalArgumentException("Invalid session setup message length");
        }
    }

    static int readInt(byte[] data, int offset) {
        return TypeConverter.littleEndianByteArrayToInt(Arrays.copyOfRange(data, offset, offset + 4));
    }
}
