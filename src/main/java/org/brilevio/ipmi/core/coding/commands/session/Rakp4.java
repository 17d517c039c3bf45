/*
 * Parses RAKP message 4 after the shared status and length check and exposes its integrity check
 * value to Rakp1.checkRakp4.
 */
package org.brilevio.ipmi.core.coding.commands.session;

import java.util.Arrays;

import org.brilevio.ipmi.core.coding.payload.lan.IPMIException;

/**
 * RAKP message 4: the status code, the remote console's session ID and the integrity check value,
 * which {@link Rakp1} checks.
 */
public class Rakp4 {

    private final byte[] data;

    /**
     * @throws IPMIException for an error status code
     * @throws IllegalArgumentException when the message is too short
     */
    public Rakp4(byte[] data) throws IPMIException {
        OpenSessionResponse.checkStatus(data, 8);
        this.data = data.clone();
    }

    byte[] getIntegrityCheckValue() {
        // Everything after byte 7 is taken, so a message of exactly 8 bytes gives an empty value.
        return Arrays.copyOfRange(data, 8, data.length);
    }
}
