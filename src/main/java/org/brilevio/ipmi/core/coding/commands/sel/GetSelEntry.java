/*
 * Builds the Get SEL Entry request from a reservation ID and a record ID, and turns the checked
 * response bytes into GetSelEntryResponseData. A walk of the log starts at record 0 and repeats
 * with each getNextRecordId until FFFFh.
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
 * Get SEL Entry (43h): one whole entry of the SEL.
 */
public class GetSelEntry extends IpmiCommandCoder<GetSelEntryResponseData> {

    private final int reservationId;
    private final int recordId;

    /**
     * @param reservationId the reservation, which a read of a whole entry may leave at 0
     * @param recordId the entry, 0 for the first one
     */
    public GetSelEntry(int reservationId, int recordId) {
        this.reservationId = reservationId;
        this.recordId = recordId;
    }

    @Override
    public byte getCommandCode() {
        // Command 43h, sent under the storage network function below.
        return 0x43;
    }

    @Override
    public NetworkFunction getNetworkFunction() {
        return NetworkFunction.StorageRequest;
    }

    @Override
    protected IpmiPayload preparePayload(int sequenceNumber) {
        // Offset 0 and FFh bytes: the whole entry.
        final byte[] data = {
            TypeConverter.intToByte(reservationId), TypeConverter.intToByte(reservationId >> 8),
            TypeConverter.intToByte(recordId), TypeConverter.intToByte(recordId >> 8),
            0, TypeConverter.intToByte(0xff),
        };
        // Both IDs go low byte first, with the >> 8 giving the high byte; these six bytes and the
        // sequence number make up the request.
        return new IpmiLanRequest(getNetworkFunction(), getCommandCode(), data, TypeConverter.intToByte(sequenceNumber));
    }

    @Override
    public GetSelEntryResponseData getResponseData(IpmiMessage message) throws IPMIException {
        // GetSelEntryResponseData expects the next record ID at index 0, so the bytes passed here
        // must start there.
        return new GetSelEntryResponseData(validateResponse(message));
    }
}
