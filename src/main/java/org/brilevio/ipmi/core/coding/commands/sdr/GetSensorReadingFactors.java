/*
 * Encodes a Get Sensor Reading Factors request and decodes the reply into a SensorReadingFactors
 * object. The body carries the sensor number and then the raw reading whose factors are wanted.
 * The owner's LUN travels in the request header, as in GetSensorReading. The response class skips
 * the reply's first byte, which holds the next reading with different factors.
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
 * Get Sensor Reading Factors (sensor/event 23h): the conversion factors of a non-linear sensor
 * for one raw reading.
 */
public class GetSensorReadingFactors extends IpmiCommandCoder<GetSensorReadingFactorsResponseData> {

    private final int sensorNumber;
    private final int rawReading;
    private final int lun;

    /**
     * @param lun the LUN of the sensor's owner, sent in the request header
     */
    public GetSensorReadingFactors(int sensorNumber, int rawReading, int lun) {
        this.sensorNumber = sensorNumber;
        this.rawReading = rawReading;
        this.lun = lun;
    }

    @Override
    public byte getCommandCode() {
        return 0x23;
    }

    @Override
    public NetworkFunction getNetworkFunction() {
        return NetworkFunction.SensorRequest;
    }

    @Override
    protected IpmiPayload preparePayload(int sequenceNumber) {
        final IpmiLanRequest request = new IpmiLanRequest(getNetworkFunction(), getCommandCode(),
                new byte[] { TypeConverter.intToByte(sensorNumber), TypeConverter.intToByte(rawReading) },
                TypeConverter.intToByte(sequenceNumber));
        // Sets the header LUN on the built request, because the body has no room for it.
        request.setResponderLun(lun);
        return request;
    }

    @Override
    public GetSensorReadingFactorsResponseData getResponseData(IpmiMessage message) throws IPMIException {
        return new GetSensorReadingFactorsResponseData(validateResponse(message));
    }
}
