/*
 * Reuses ReserveSdrRepository's command code 22h, empty request and reply parsing, changing only
 * the network function to sensor requests.
 */
package org.brilevio.ipmi.core.coding.commands.sdr;

import org.brilevio.ipmi.core.coding.payload.lan.NetworkFunction;

/**
 * Reserve Device SDR Repository (sensor/event 22h): a reservation of the device SDRs of a
 * controller without an SDR repository. It answers like Reserve SDR Repository.
 */
public class ReserveDeviceSdrRepository extends ReserveSdrRepository {

    @Override
    public NetworkFunction getNetworkFunction() {
        return NetworkFunction.SensorRequest;
    }
}
