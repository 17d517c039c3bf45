/*
 * Reuses GetSdr's six-byte request and its response parsing unchanged, swapping only the command
 * code to 21h and the network function to sensor requests.
 */
package org.brilevio.ipmi.core.coding.commands.sdr;

import org.brilevio.ipmi.core.coding.payload.lan.NetworkFunction;

/**
 * Get Device SDR (sensor/event 21h): a record, or part of it, from the device SDRs of a
 * controller. It asks and answers like Get SDR.
 */
public class GetDeviceSdr extends GetSdr {

    public GetDeviceSdr(int reservationId, int recordId, int offset, int length) {
        super(reservationId, recordId, offset, length);
    }

    @Override
    public byte getCommandCode() {
        return 0x21;
    }

    @Override
    public NetworkFunction getNetworkFunction() {
        return NetworkFunction.SensorRequest;
    }
}
