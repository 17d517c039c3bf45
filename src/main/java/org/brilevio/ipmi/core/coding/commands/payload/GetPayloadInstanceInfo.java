/*
 * Encodes command 0x4b under the application network function and reads back a session ID. The two
 * request bytes are the payload type code and the instance number. A reply must hold at least 12
 * data bytes, but only its first four are decoded.
 */
package org.brilevio.ipmi.core.coding.commands.payload;

import java.util.Arrays;

import org.brilevio.ipmi.core.coding.commands.IpmiCommandCoder;
import org.brilevio.ipmi.core.coding.payload.IpmiPayload;
import org.brilevio.ipmi.core.coding.payload.lan.IPMIException;
import org.brilevio.ipmi.core.coding.payload.lan.IpmiLanRequest;
import org.brilevio.ipmi.core.coding.payload.lan.NetworkFunction;
import org.brilevio.ipmi.core.coding.protocol.IpmiMessage;
import org.brilevio.ipmi.core.coding.protocol.PayloadType;
import org.brilevio.ipmi.core.common.TypeConverter;

public class GetPayloadInstanceInfo extends IpmiCommandCoder<GetPayloadInstanceInfoResponseData> {

    private final PayloadType payloadType;
    private final int payloadInstance;

    public GetPayloadInstanceInfo(PayloadType payloadType, int payloadInstance) {
        this.payloadType = payloadType;
        this.payloadInstance = payloadInstance;
    }

    @Override
    public byte getCommandCode() {
        return 0x4b;
    }

    @Override
    public NetworkFunction getNetworkFunction() {
        return NetworkFunction.ApplicationRequest;
    }

    @Override
    protected IpmiPayload preparePayload(int sequenceNumber) {

        // The order is fixed: payload type first, instance number second.
        byte[] data = new byte[] { TypeConverter.intToByte(payloadType.getCode()),
                TypeConverter.intToByte(payloadInstance) };

        return new IpmiLanRequest(getNetworkFunction(), getCommandCode(), data,
                TypeConverter.intToByte(sequenceNumber));
    }

    @Override
    public GetPayloadInstanceInfoResponseData getResponseData(IpmiMessage message) throws IPMIException {

        byte[] data = validateResponse(message);

        // Replies shorter than 12 bytes raise IllegalArgumentException before any field is read.
        if (data.length < 12) {
            throw new IllegalArgumentException("Invalid response length");
        }

        // Only bytes 0 to 3 are passed on, read in little-endian order, so byte 0 is the least
        // significant byte of the session ID.
        int sessionId = TypeConverter.littleEndianByteArrayToInt(Arrays.copyOf(data, 4));

        return new GetPayloadInstanceInfoResponseData(sessionId);

    }
}
