/*
 * Decodes the two-byte reservation ID at construction, low byte first, so bytes 34h and 12h give
 * 1234h.
 */
package org.brilevio.ipmi.core.coding.commands.sdr;

import org.brilevio.ipmi.core.coding.commands.ResponseData;
import org.brilevio.ipmi.core.common.TypeConverter;

/**
 * A reservation of the SDR repository.
 */
public class ReserveSdrRepositoryResponseData implements ResponseData {

    private final int reservationId;

    public ReserveSdrRepositoryResponseData(byte[] data) {
        // Fewer than 2 bytes throw ArrayIndexOutOfBoundsException.
        reservationId = TypeConverter.byteToInt(data[0]) | TypeConverter.byteToInt(data[1]) << 8;
    }

    public int getReservationId() {
        return reservationId;
    }
}
