package org.brilevio.ipmi.core.coding.payload;

/**
 * The payload of a session message: an IPMI message, a SOL packet or a session setup message.
 */
public abstract class IpmiPayload {

    /**
     * @return the payload as it is sent, before any encryption
     */
    public abstract byte[] getPayloadData();
}
