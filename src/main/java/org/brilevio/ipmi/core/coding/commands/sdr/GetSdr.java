/*
 * Encodes a Get SDR request that reads a slice of one record, and decodes the reply into the next
 * record ID and the bytes read. The four constructor values are packed into a six-byte body. The
 * next record ID from GetSdrResponseData is what a following read passes as recordId, and the
 * reservation ID comes from ReserveSdrRepository.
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
 * Get SDR (storage 23h): a record, or part of it, from the SDR repository.
 */
public class GetSdr extends IpmiCommandCoder<GetSdrResponseData> {

    private final int reservationId;
    private final int recordId;
    private final int offset;
    private final int length;

    /**
     * @param reservationId the reservation, which a read from offset 0 may leave at 0
     * @param recordId the record, 0 for the first one
     * @param length the bytes to read, FFh for the whole record
     */
    public GetSdr(int reservationId, int recordId, int offset, int length) {
        this.reservationId = reservationId;
        this.recordId = recordId;
        this.offset = offset;
        this.length = length;
    }

    @Override
    public byte getCommandCode() {
        return 0x23;
    }

    @Override
    public NetworkFunction getNetworkFunction() {
        return NetworkFunction.StorageRequest;
    }

    @Override
    protected IpmiPayload preparePayload(int sequenceNumber) {
        // Each ID goes out low byte first. For record 0123h the fourth byte comes from 0123h >> 8,
        // which is 01h. Offset and length take one byte each.
        final byte[] data = {
            TypeConverter.intToByte(reservationId), TypeConverter.intToByte(reservationId >> 8),
            TypeConverter.intToByte(recordId), TypeConverter.intToByte(recordId >> 8),
            TypeConverter.intToByte(offset), TypeConverter.intToByte(length),
        };
        return new IpmiLanRequest(getNetworkFunction(), getCommandCode(), data, TypeConverter.intToByte(sequenceNumber));
    }

    @Override
    public GetSdrResponseData getResponseData(IpmiMessage message) throws IPMIException {
        return new GetSdrResponseData(validateResponse(message));
    }
}
