/*
 * Builds a Get FRU Inventory Area Info request for one FRU device on a given LUN and decodes the
 * reply into the area size and access unit. A caller passes that unit to ReadFruData to scale its
 * requests.
 */
package org.brilevio.ipmi.core.coding.commands.fru;

import org.brilevio.ipmi.core.coding.commands.IpmiCommandCoder;
import org.brilevio.ipmi.core.coding.payload.IpmiPayload;
import org.brilevio.ipmi.core.coding.payload.lan.IPMIException;
import org.brilevio.ipmi.core.coding.payload.lan.IpmiLanRequest;
import org.brilevio.ipmi.core.coding.payload.lan.NetworkFunction;
import org.brilevio.ipmi.core.coding.protocol.IpmiMessage;
import org.brilevio.ipmi.core.common.TypeConverter;

/**
 * Get FRU Inventory Area Info (10h): the size of a FRU device and whether it is accessed by words.
 */
public class GetFruInventoryAreaInfo extends IpmiCommandCoder<GetFruInventoryAreaInfoResponseData> {

    /**
     * Sent as the only request data byte.
     */
    private final int fruDeviceId;
    private final int lun;

    /**
     * @param lun the LUN of the FRU device, sent as the responder LUN of the request
     */
    public GetFruInventoryAreaInfo(int fruDeviceId, int lun) {
        this.fruDeviceId = fruDeviceId;
        this.lun = lun;
    }

    @Override
    public byte getCommandCode() {
        return 0x10;
    }

    @Override
    public NetworkFunction getNetworkFunction() {
        return NetworkFunction.StorageRequest;
    }

    @Override
    protected IpmiPayload preparePayload(int sequenceNumber) {
        IpmiLanRequest request = new IpmiLanRequest(getNetworkFunction(), getCommandCode(),
                new byte[] { TypeConverter.intToByte(fruDeviceId) }, TypeConverter.intToByte(sequenceNumber));
        // The LUN is not part of the data; on every send it is set on the request, after
        // construction, as the responder LUN.
        request.setResponderLun(lun);
        return request;
    }

    @Override
    public GetFruInventoryAreaInfoResponseData getResponseData(IpmiMessage message) throws IPMIException {
        // A non-OK completion code throws IPMIException; fewer than 3 data bytes throws
        // IllegalArgumentException.
        return new GetFruInventoryAreaInfoResponseData(validateResponse(message));
    }
}
