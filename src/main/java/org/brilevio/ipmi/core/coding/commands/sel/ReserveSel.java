/*
 * Builds the Reserve SEL request, which has no parameters, and wraps the checked response bytes in
 * ReserveSelResponseData.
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
 * Reserve SEL (42h): a reservation ID, which reads of the SEL need once a reservation was canceled.
 */
public class ReserveSel extends IpmiCommandCoder<ReserveSelResponseData> {

    @Override
    public byte getCommandCode() {
        // 42h under the storage network function, like Get SEL Entry, whose reservation ID this
        // can supply.
        return 0x42;
    }

    @Override
    public NetworkFunction getNetworkFunction() {
        return NetworkFunction.StorageRequest;
    }

    @Override
    protected IpmiPayload preparePayload(int sequenceNumber) {
        // No request data, so only the sequence number changes between calls.
        return new IpmiLanRequest(getNetworkFunction(), getCommandCode(), null, TypeConverter.intToByte(sequenceNumber));
    }

    @Override
    public ReserveSelResponseData getResponseData(IpmiMessage message) throws IPMIException {
        // Decoding of the reservation ID is left to ReserveSelResponseData.
        return new ReserveSelResponseData(validateResponse(message));
    }
}
