/*
 * Builds the Get Device ID request, command 0x01 under the application request network function,
 * and turns a matching reply into GetDeviceIdResponseData.
 */
package org.brilevio.ipmi.core.coding.commands.app;

import org.brilevio.ipmi.core.coding.commands.IpmiCommandCoder;
import org.brilevio.ipmi.core.coding.payload.lan.IPMIException;
import org.brilevio.ipmi.core.coding.payload.lan.IpmiLanMessage;
import org.brilevio.ipmi.core.coding.payload.lan.IpmiLanRequest;
import org.brilevio.ipmi.core.coding.payload.lan.NetworkFunction;
import org.brilevio.ipmi.core.coding.protocol.IpmiMessage;
import org.brilevio.ipmi.core.common.TypeConverter;

public class GetDeviceId extends IpmiCommandCoder<GetDeviceIdResponseData> {
    @Override
    protected IpmiLanMessage preparePayload(int sequenceNumber) {
        // The request carries no data bytes, so the body is null; the sequence number is narrowed
        // to one byte by TypeConverter.intToByte.
        return new IpmiLanRequest(getNetworkFunction(), getCommandCode(), null, TypeConverter.intToByte(sequenceNumber));
    }

    @Override
    public byte getCommandCode() {
        return 0x01;
    }

    @Override
    public NetworkFunction getNetworkFunction() {
        return NetworkFunction.ApplicationRequest;
    }

    @Override
    public GetDeviceIdResponseData getResponseData(IpmiMessage message) throws IPMIException {
        // The bytes returned by validateResponse go to the constructor, which throws
        // IllegalArgumentException when fewer than 11 are present.
        return new GetDeviceIdResponseData(validateResponse(message));
    }
}
