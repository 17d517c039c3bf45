/*
 * Lays out the 32-byte Open Session Request from the console session ID, the privilege level and
 * the three algorithms of the suite. Bytes that are never set stay at Java's default of zero,
 * which supplies the message tag, the reserved bytes and the unused payload header bytes.
 */
package org.brilevio.ipmi.core.coding.commands.session;

import org.brilevio.ipmi.core.coding.commands.PrivilegeLevel;
import org.brilevio.ipmi.core.coding.payload.IpmiPayload;
import org.brilevio.ipmi.core.coding.security.CipherSuite;
import org.brilevio.ipmi.core.common.TypeConverter;

/**
 * The RMCP+ Open Session Request: the requested maximum privilege level, the remote console's
 * session ID and the suite's three algorithms, each in an 8-byte algorithm payload.
 */
public class OpenSession extends IpmiPayload {

    private final int consoleSessionId;
    private final PrivilegeLevel level;
    private final CipherSuite suite;

    public OpenSession(int consoleSessionId, PrivilegeLevel level, CipherSuite suite) {
        this.consoleSessionId = consoleSessionId;
        this.level = level;
        this.suite = suite;
    }

    @Override
    public byte[] getPayloadData() {
        // Bytes 0 to 7 hold the tag, the privilege level, two reserved bytes and the console
        // session ID; three 8-byte algorithm payloads follow at offsets 8, 16 and 24.
        final byte[] message = new byte[32];
        // Byte 0 is the message tag, 0.
        message[1] = TypeConverter.intToByte(level.getCode());
        // Only the console's session ID is sent; the managed system's ID arrives in the response.
        System.arraycopy(TypeConverter.intToLittleEndianByteArray(consoleSessionId), 0, message, 4, 4);
        final int[] algorithms = { suite.getAuthenticationAlgorithm().getCode(),
                suite.getIntegrityAlgorithm().getCode(), suite.getConfidentialityAlgorithm().getCode() };
        // For the integrity payload (type 1) this writes byte 16 = 1, byte 19 = 8 and byte 20 =
        // the algorithm code.
        for (int type = 0; type < 3; type++) {
            // Payload type (0 authentication, 1 integrity, 2 confidentiality), two reserved bytes,
            // the length 8, the algorithm and three reserved bytes.
            message[8 + 8 * type] = TypeConverter.intToByte(type);
            message[11 + 8 * type] = 8;
            message[12 + 8 * type] = TypeConverter.intToByte(algorithms[type]);
        }
        return message;
    }
}
