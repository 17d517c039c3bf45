/*
 * Parses RAKP message 2 after the shared status and length check, and returns fresh copies of its
 * random number, GUID and authentication code for Rakp1 to compare against its own values.
 */
package org.brilevio.ipmi.core.coding.commands.session;

import java.util.Arrays;

import org.brilevio.ipmi.core.coding.payload.lan.IPMIException;

/**
 * RAKP message 2: the status code, the remote console's session ID, the managed system's random
 * number and GUID, and the key exchange authentication code, which {@link Rakp1} checks.
 */
public class Rakp2 {

    private final byte[] data;

    /**
     * @throws IPMIException for an error status code
     * @throws IllegalArgumentException when the message is too short
     */
    public Rakp2(byte[] data) throws IPMIException {
        // 40 bytes reach the end of the GUID; the authentication code after it may be empty.
        OpenSessionResponse.checkStatus(data, 40);
        this.data = data.clone();
    }

    byte[] getManagedSystemRandom() {
        return Arrays.copyOfRange(data, 8, 24);
    }

    byte[] getManagedSystemGuid() {
        return Arrays.copyOfRange(data, 24, 40);
    }

    byte[] getAuthCode() {
        return Arrays.copyOfRange(data, 40, data.length);
    }
}
