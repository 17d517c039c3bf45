/*
 * Decodes the Reserve SEL reply into the reservation ID, reading bytes 0 and 1 least significant
 * first, so 34h 12h gives 1234h.
 */
package org.brilevio.ipmi.core.coding.commands.sel;

import org.brilevio.ipmi.core.coding.commands.ResponseData;
import org.brilevio.ipmi.core.common.TypeConverter;

/**
 * A reservation of the SEL.
 */
public class ReserveSelResponseData implements ResponseData {

    private final int reservationId;

    public ReserveSelResponseData(byte[] data) {
        reservationId = TypeConverter.byteToInt(data[0]) | TypeConverter.byteToInt(data[1]) << 8;
    }

    public int getReservationId() {
        return reservationId;
    }
}
