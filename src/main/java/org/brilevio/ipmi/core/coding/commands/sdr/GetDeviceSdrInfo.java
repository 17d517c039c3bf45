/*
 * Encodes a Get Device SDR Info request and decodes the reply into a count and a
 * dynamic-population flag. The constructor's choice travels as the single request byte. The
 * validated reply bytes go to GetDeviceSdrInfoResponseData, which reads the first two.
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
 * Get Device SDR Info (sensor/event 20h): the count of device SDRs or sensors of a controller.
 */
public class GetDeviceSdrInfo extends IpmiCommandCoder<GetDeviceSdrInfoResponseData> {

    private final boolean sdrCount;

    /**
     * @param sdrCount true for the count of SDRs, false for the count of sensors
     */
    public GetDeviceSdrInfo(boolean sdrCount) {
        this.sdrCount = sdrCount;
    }

    @Override
    public byte getCommandCode() {
        return 0x20;
    }

    @Override
    public NetworkFunction getNetworkFunction() {
        return NetworkFunction.SensorRequest;
    }

    @Override
    protected IpmiPayload preparePayload(int sequenceNumber) {
        // true sends 1, asking for the SDR count, and false sends 0, asking for the sensor count.
        return new IpmiLanRequest(getNetworkFunction(), getCommandCode(), new byte[] { (byte) (sdrCount ? 1 : 0) },
                TypeConverter.intToByte(sequenceNumber));
    }

    @Override
    public GetDeviceSdrInfoResponseData getResponseData(IpmiMessage message) throws IPMIException {
        // Which count the response holds depends on the flag this request was built with, and the
        // response itself does not record it.
        return new GetDeviceSdrInfoResponseData(validateResponse(message));
    }
}
