/*
 * Keeps two bytes of the capabilities reply and answers each question by testing a single bit, so
 * nothing is decoded until a getter is called.
 */
package org.brilevio.ipmi.core.coding.commands.session;

import org.brilevio.ipmi.core.coding.commands.ResponseData;

/**
 * The channel's authentication capabilities: byte 3 (the login and authentication flags) and
 * byte 4 (the supported connection types) of the response.
 */
public class GetChannelAuthenticationCapabilitiesResponseData implements ResponseData {

    /**
     * With flags 14h (bits 2 and 4 set), non-null user names are enabled, user-level
     * authentication is enabled and per-message authentication is disabled.
     */
    private final byte flags;
    private final byte connections;

    /**
     * @throws IllegalArgumentException when the data is shorter than 4 bytes
     */
    public GetChannelAuthenticationCapabilitiesResponseData(byte[] data) {
        // Length 4 is needed because data[3] is the last byte read; a null array fails the same
        // way instead of with a NullPointerException.
        if (data == null || data.length < 4) {
            throw new IllegalArgumentException("Invalid response length");
        }
        this.flags = data[2];
        this.connections = data[3];
    }

    public boolean isIpmiv20Support() {
        // Bit 1 of the connection byte, so 02h or 03h report IPMI v2.0 support and 01h does not.
        return (connections & 0b10) != 0;
    }

    /**
     * @return whether the BMC key (KG) is set to a non-zero value
     */
    public boolean isKgEnabled() {
        return (flags & 0b10_0000) != 0;
    }

    public boolean isAnonymusLoginEnabled() {
        return (flags & 0b1) != 0;
    }

    public boolean isNullUsernamesEnabled() {
        return (flags & 0b10) != 0;
    }

    public boolean isNonNullUsernamesEnabled() {
        return (flags & 0b100) != 0;
    }

    public boolean isUserLevelAuthenticationEnabled() {
        // A set bit means the authentication is disabled.
        return (flags & 0b1000) == 0;
    }

    public boolean isPerMessageAuthenticationEnabled() {
        // A set bit means the authentication is disabled.
        return (flags & 0b1_0000) == 0;
    }
}
