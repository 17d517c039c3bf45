/*
 * Builds the parameterless Get SEL Info request and wraps the checked response bytes in
 * GetSelInfoResponseData.
 */
package org.brilevio.ipmi.core.coding.commands.sel;

import org.brilevio.ipmi.core.coding.commands.IpmiCommandCoder;
import org.brilevio.ipmi.core.coding.payload.IpmiPayload;
import org.brilevio.ipmi.core.coding.payload.lan.IPMIException;
import org.brilevio.ipmi.core.coding.payload.lan.IpmiLanRequest;
import org.brilevio.ipmi.core.coding.payload.lan.NetworkFunction;
import org.brilevio.ipmi.core.coding.protocol.IpmiMessage;
import org.brilevio.ipmi.core.common.TypeConverter;

/**
 * Get SEL Info (40h): the entry count and the times of the last addition and erasure.
 */
public class GetSelInfo extends IpmiCommandCoder<GetSelInfoResponseData> {

    @Override
    public byte getCommandCode() {
        // 40h under the storage network function, which GetSelEntry and ReserveSel share.
        return 0x40;
    }

    @Override
    public NetworkFunction getNetworkFunction() {
        return NetworkFunction.StorageRequest;
    }

    @Override
    protected IpmiPayload preparePayload(int sequenceNumber) {
        // Null request data: the command takes no parameters, only the network function, the code
        // and the sequence number.
        return new IpmiLanRequest(getNetworkFunction(), getCommandCode(), null, TypeConverter.intToByte(sequenceNumber));
    }

    @Override
    public GetSelInfoResponseData getResponseData(IpmiMessage message) throws IPMIException {
        // GetSelInfoResponseData keeps its own copy of these bytes and decodes a field each time a
        // getter is called.
        return new GetSelInfoResponseData(validateResponse(message));
    }
}
