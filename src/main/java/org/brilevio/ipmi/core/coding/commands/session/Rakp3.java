/*
 * Serializes RAKP message 3 from the managed system's session ID and the code computed by Rakp1;
 * the package-private constructor leaves construction to code in this package, such as
 * Rakp1.createRakp3.
 */
package org.brilevio.ipmi.core.coding.commands.session;

import org.brilevio.ipmi.core.coding.payload.IpmiPayload;
import org.brilevio.ipmi.core.common.TypeConverter;

/**
 * RAKP message 3: status 0, the managed system's session ID and the key exchange authentication
 * code, made by {@link Rakp1}.
 */
public class Rakp3 extends IpmiPayload {

    private final int managedSystemSessionId;
    private final byte[] authCode;

    Rakp3(int managedSystemSessionId, byte[] authCode) {
        this.managedSystemSessionId = managedSystemSessionId;
        this.authCode = authCode;
    }

    @Override
    public byte[] getPayloadData() {
        // Bytes 0 to 3 (tag, status 0 and reserved) stay zero; a 20-byte code makes a 28-byte
        // message.
        final byte[] message = new byte[8 + authCode.length];
        System.arraycopy(TypeConverter.intToLittleEndianByteArray(managedSystemSessionId), 0, message, 4, 4);
        System.arraycopy(authCode, 0, message, 8, authCode.length);
        return message;
    }
}
