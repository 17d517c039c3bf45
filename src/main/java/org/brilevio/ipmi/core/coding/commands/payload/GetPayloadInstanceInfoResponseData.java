/*
 * Holds the session ID decoded from a Get Payload Instance Info reply, fixed at construction.
 */
package org.brilevio.ipmi.core.coding.commands.payload;

import org.brilevio.ipmi.core.coding.commands.ResponseData;

public class GetPayloadInstanceInfoResponseData implements ResponseData {

    private final int sessionId;

    public GetPayloadInstanceInfoResponseData(int sessionId) {
        this.sessionId = sessionId;
    }

    public int getSessionId() {
        return sessionId;
    }

}
