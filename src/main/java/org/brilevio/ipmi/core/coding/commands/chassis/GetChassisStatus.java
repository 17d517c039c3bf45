/*
 * Builds a Get Chassis Status request with no data and decodes the reply into power, last-event
 * and chassis-state bits through GetChassisStatusResponseData.
 */
package org.brilevio.ipmi.core.coding.commands.chassis;

import org.brilevio.ipmi.core.coding.commands.IpmiCommandCoder;
import org.brilevio.ipmi.core.coding.payload.IpmiPayload;
import org.brilevio.ipmi.core.coding.payload.lan.IPMIException;
import org.brilevio.ipmi.core.coding.payload.lan.IpmiLanRequest;
import org.brilevio.ipmi.core.coding.payload.lan.NetworkFunction;
import org.brilevio.ipmi.core.coding.protocol.IpmiMessage;
import org.brilevio.ipmi.core.common.TypeConverter;

/**
 * Get Chassis Status (01h): the power state, the last power event and the chassis state.
 */
public class GetChassisStatus extends IpmiCommandCoder<GetChassisStatusResponseData> {

    @Override
    public byte getCommandCode() {
        return 0x01;
    }

    @Override
    public NetworkFunction getNetworkFunction() {
        return NetworkFunction.ChassisRequest;
    }

    @Override
    protected IpmiPayload preparePayload(int sequenceNumber) {
        // The request has no data bytes, so null is passed as its data.
        return new IpmiLanRequest(getNetworkFunction(), getCommandCode(), null, TypeConverter.intToByte(sequenceNumber));
    }

    @Override
    public GetChassisStatusResponseData getResponseData(IpmiMessage message) throws IPMIException {
        // A non-OK completion code throws IPMIException before decoding; a reply shorter than 3
        // bytes makes the response constructor throw IllegalArgumentException.
        return new GetChassisStatusResponseData(validateResponse(message));
    }
}
