/*
 * Encodes a Get Sensor Reading request for one sensor and decodes the reply into
 * GetSensorReadingResponseData. Its getters interpret the raw bytes and need the sensor's record
 * for converted values. The body is just the sensor number. The owner's LUN goes into the request
 * header instead, set after the request is built.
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
 * Get Sensor Reading (sensor/event 2Dh): the raw reading and the states of a sensor.
 */
public class GetSensorReading extends IpmiCommandCoder<GetSensorReadingResponseData> {

    private final int sensorNumber;
    private final int lun;

    /**
     * @param lun the LUN of the sensor's owner, sent in the request header
     */
    public GetSensorReading(int sensorNumber, int lun) {
        this.sensorNumber = sensorNumber;
        this.lun = lun;
    }

    @Override
    public byte getCommandCode() {
        return 0x2d;
    }

    @Override
    public NetworkFunction getNetworkFunction() {
        return NetworkFunction.SensorRequest;
    }

    @Override
    protected IpmiPayload preparePayload(int sequenceNumber) {
        final IpmiLanRequest request = new IpmiLanRequest(getNetworkFunction(), getCommandCode(),
                new byte[] { TypeConverter.intToByte(sensorNumber) }, TypeConverter.intToByte(sequenceNumber));
        // setResponderLun writes the sensor owner's LUN into the header, the value that a record's
        // getSensorOwnerLun gives.
        request.setResponderLun(lun);
        return request;
    }

    @Override
    public GetSensorReadingResponseData getResponseData(IpmiMessage message) throws IPMIException {
        return new GetSensorReadingResponseData(validateResponse(message));
    }
}
