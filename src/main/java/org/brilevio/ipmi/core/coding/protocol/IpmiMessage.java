/*
 * Holds the one payload that a session message carries; subclasses set it in their constructors
 * and add the fields of their session header.
 */
package org.brilevio.ipmi.core.coding.protocol;

import org.brilevio.ipmi.core.coding.payload.IpmiPayload;

/**
 * The session wrapper of a payload. The session engine encodes and decodes it; the commands read
 * only its payload.
 */
public abstract class IpmiMessage {

    private IpmiPayload payload;

    public IpmiPayload getPayload() {
        return payload;
    }

    public void setPayload(IpmiPayload payload) {
        this.payload = payload;
    }
}
