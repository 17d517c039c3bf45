/*
 * Encodes a Deactivate Payload request for one payload type and instance, and turns the reply into
 * an empty response object. preparePayload builds the request from the command code and network
 * function that the two getters return, plus the sequence number it is handed. getResponseData
 * only checks the reply, since nothing in it is parsed.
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
 * Deactivate Payload (49h): ends an instance of a payload type.
 */
public class DeactivatePayload extends IpmiCommandCoder<DeactivatePayloadResponseData> {

    private final PayloadType payloadType;
    private final int payloadInstance;

    public DeactivatePayload(PayloadType payloadType, int payloadInstance) {
        this.payloadType = payloadType;
        this.payloadInstance = payloadInstance;
    }

    @Override
    public byte getCommandCode() {
        return 0x49;
    }

    @Override
    public NetworkFunction getNetworkFunction() {
        return NetworkFunction.ApplicationRequest;
    }

    @Override
    protected IpmiPayload preparePayload(int sequenceNumber) {
        // The type and the instance, then 4 auxiliary bytes that stay zero.
        final byte[] data = new byte[6];
        // Byte 0 is the payload type's code and byte 1 the instance. Bytes 2 to 5 keep Java's
        // default of zero.
        data[0] = TypeConverter.intToByte(payloadType.getCode());
        data[1] = TypeConverter.intToByte(payloadInstance);
        return new IpmiLanRequest(getNetworkFunction(), getCommandCode(), data, TypeConverter.intToByte(sequenceNumber));
    }

    @Override
    public DeactivatePayloadResponseData getResponseData(IpmiMessage message) throws IPMIException {
        // The validated bytes are not used, so the call is kept for its checks alone.
        validateResponse(message);
        return new DeactivatePayloadResponseData();
    }
}
