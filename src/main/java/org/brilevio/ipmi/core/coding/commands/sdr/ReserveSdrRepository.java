/*
 * Encodes a Reserve SDR Repository request, which has no body. It decodes the reply into the
 * reservation ID that GetSdr and GetDeviceSdr take as their first argument. getNetworkFunction can
 * be overridden, and that is how ReserveDeviceSdrRepository reuses the rest of this class.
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
 * Reserve SDR Repository (22h): a reservation ID, which partial reads of the repository need.
 */
public class ReserveSdrRepository extends IpmiCommandCoder<ReserveSdrRepositoryResponseData> {

    @Override
    public byte getCommandCode() {
        return 0x22;
    }

    @Override
    public NetworkFunction getNetworkFunction() {
        return NetworkFunction.StorageRequest;
    }

    @Override
    protected IpmiPayload preparePayload(int sequenceNumber) {
        // null stands for the empty request body. getNetworkFunction is called through the method,
        // so a subclass override takes effect here.
        return new IpmiLanRequest(getNetworkFunction(), getCommandCode(), null, TypeConverter.intToByte(sequenceNumber));
    }

    @Override
    public ReserveSdrRepositoryResponseData getResponseData(IpmiMessage message) throws IPMIException {
        return new ReserveSdrRepositoryResponseData(validateResponse(message));
    }
}
