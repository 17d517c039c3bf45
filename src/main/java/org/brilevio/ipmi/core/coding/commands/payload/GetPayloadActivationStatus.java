/*
 * Encodes a Get Payload Activation Status request for one payload type and decodes the reply into
 * the instance capacity and the free instances. The request body is a single byte, the type's
 * code. The reply bytes that validateResponse returns go straight to
 * GetPayloadActivationStatusResponseData, which throws IllegalArgumentException when fewer than 3
 * arrive.
 */
package org.brilevio.ipmi.core.coding.commands.payload;

import org.brilevio.ipmi.core.coding.commands.IpmiCommandCoder;
import org.brilevio.ipmi.core.coding.payload.IpmiPayload;
import org.brilevio.ipmi.core.coding.payload.lan.IPMIException;
import org.brilevio.ipmi.core.coding.payload.lan.IpmiLanRequest;
import org.brilevio.ipmi.core.coding.payload.lan.NetworkFunction;
import org.brilevio.ipmi.core.coding.protocol.IpmiMessage;
import org.brilevio.ipmi.core.coding.protocol.PayloadType;
import org.brilevio.ipmi.core.common.TypeConverter;

/**
 * Get Payload Activation Status (4Ah): how many instances of a payload type there are and which are
 * active.
 */
public class GetPayloadActivationStatus extends IpmiCommandCoder<GetPayloadActivationStatusResponseData> {

    private final PayloadType payloadType;

    public GetPayloadActivationStatus(PayloadType payloadType) {
        this.payloadType = payloadType;
    }

    @Override
    public byte getCommandCode() {
        return 0x4a;
    }

    @Override
    public NetworkFunction getNetworkFunction() {
        return NetworkFunction.ApplicationRequest;
    }

    @Override
    protected IpmiPayload preparePayload(int sequenceNumber) {
        // Unlike Deactivate Payload, no instance is sent, because the status covers every instance
        // of the type.
        return new IpmiLanRequest(getNetworkFunction(), getCommandCode(),
                new byte[] { TypeConverter.intToByte(payloadType.getCode()) }, TypeConverter.intToByte(sequenceNumber));
    }

    @Override
    public GetPayloadActivationStatusResponseData getResponseData(IpmiMessage message) throws IPMIException {
        return new GetPayloadActivationStatusResponseData(validateResponse(message));
    }
}
