/*
 * Builds the Close Session request, whose only data is the managed system session ID as four
 * little-endian bytes, and returns an empty response object once validateResponse accepts the
 * reply.
 */
package org.brilevio.ipmi.core.coding.commands.session;

import org.brilevio.ipmi.core.coding.commands.IpmiCommandCoder;
import org.brilevio.ipmi.core.coding.payload.IpmiPayload;
import org.brilevio.ipmi.core.coding.payload.lan.IPMIException;
import org.brilevio.ipmi.core.coding.payload.lan.IpmiLanRequest;
import org.brilevio.ipmi.core.coding.payload.lan.NetworkFunction;
import org.brilevio.ipmi.core.coding.protocol.IpmiMessage;
import org.brilevio.ipmi.core.common.TypeConverter;

/**
 * Close Session (App 3Ch): ends the session of the given managed system session ID.
 */
public class CloseSession extends IpmiCommandCoder<CloseSessionResponseData> {

    private final int sessionId;

    public CloseSession(int managedSystemSessionId) {
        this.sessionId = managedSystemSessionId;
    }

    @Override
    public byte getCommandCode() {
        return 0x3c;
    }

    @Override
    public NetworkFunction getNetworkFunction() {
        return NetworkFunction.ApplicationRequest;
    }

    @Override
    protected IpmiPayload preparePayload(int sequenceNumber) {
        // The sequence number is cut to one byte and passed apart from the data bytes.
        return new IpmiLanRequest(getNetworkFunction(), getCommandCode(),
                TypeConverter.intToLittleEndianByteArray(sessionId), TypeConverter.intToByte(sequenceNumber));
    }

    @Override
    public CloseSessionResponseData getResponseData(IpmiMessage message) throws IPMIException {
        // The returned data is ignored because this reply has nothing to decode.
        validateResponse(message);
        return new CloseSessionResponseData();
    }
}
