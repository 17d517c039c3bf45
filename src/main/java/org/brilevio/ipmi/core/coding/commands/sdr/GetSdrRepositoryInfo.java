/*
 * Encodes the Get SDR Repository Info request, which has no body. The validated reply bytes are
 * wrapped in GetSdrRepositoryInfoResponseData, which decodes fields only when its getters are
 * called. The command code is the same 20h that GetDeviceSdrInfo uses, and the storage network
 * function tells the two apart.
 */
package org.brilevio.ipmi.core.coding.commands.sdr;

import org.brilevio.ipmi.core.coding.commands.IpmiCommandCoder;
import org.brilevio.ipmi.core.coding.payload.IpmiPayload;
import org.brilevio.ipmi.core.coding.payload.lan.IPMIException;
import org.brilevio.ipmi.core.coding.payload.lan.IpmiLanRequest;
import org.brilevio.ipmi.core.coding.payload.lan.NetworkFunction;
import org.brilevio.ipmi.core.coding.protocol.IpmiMessage;
import org.brilevio.ipmi.core.common.TypeConverter;

/**
 * Get SDR Repository Info (20h): the record count and the times of the last addition and erasure.
 */
public class GetSdrRepositoryInfo extends IpmiCommandCoder<GetSdrRepositoryInfoResponseData> {

    @Override
    public byte getCommandCode() {
        return 0x20;
    }

    @Override
    public NetworkFunction getNetworkFunction() {
        return NetworkFunction.StorageRequest;
    }

    @Override
    protected IpmiPayload preparePayload(int sequenceNumber) {
        // null stands for an empty request body, because the command takes no parameters.
        return new IpmiLanRequest(getNetworkFunction(), getCommandCode(), null, TypeConverter.intToByte(sequenceNumber));
    }

    @Override
    public GetSdrRepositoryInfoResponseData getResponseData(IpmiMessage message) throws IPMIException {
        return new GetSdrRepositoryInfoResponseData(validateResponse(message));
    }
}
