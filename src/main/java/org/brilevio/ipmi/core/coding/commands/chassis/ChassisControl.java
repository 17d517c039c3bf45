/*
 * Builds a Chassis Control request that carries one power command and decodes its reply, which has
 * no data; an error completion code surfaces as IPMIException.
 */
package org.brilevio.ipmi.core.coding.commands.chassis;

import org.brilevio.ipmi.core.coding.commands.IpmiCommandCoder;
import org.brilevio.ipmi.core.coding.payload.IpmiPayload;
import org.brilevio.ipmi.core.coding.payload.lan.IPMIException;
import org.brilevio.ipmi.core.coding.payload.lan.IpmiLanRequest;
import org.brilevio.ipmi.core.coding.payload.lan.NetworkFunction;
import org.brilevio.ipmi.core.coding.protocol.IpmiMessage;
import org.brilevio.ipmi.core.common.TypeConverter;

/**
 * Chassis Control (02h): powers the system up, down, cycles or resets it.
 */
public class ChassisControl extends IpmiCommandCoder<ChassisControlResponseData> {

    /**
     * Fixed per instance, so every send and resend of this coder carries the same power command.
     */
    private final PowerCommand powerCommand;

    public ChassisControl(PowerCommand powerCommand) {
        this.powerCommand = powerCommand;
    }

    @Override
    public byte getCommandCode() {
        return 0x02;
    }

    @Override
    public NetworkFunction getNetworkFunction() {
        return NetworkFunction.ChassisRequest;
    }

    @Override
    protected IpmiPayload preparePayload(int sequenceNumber) {
        // The single request data byte is the power command code, from 0 for PowerDown up to 5 for
        // SoftShutdown.
        return new IpmiLanRequest(getNetworkFunction(), getCommandCode(),
                new byte[] { TypeConverter.intToByte(powerCommand.getCode()) }, TypeConverter.intToByte(sequenceNumber));
    }

    @Override
    public ChassisControlResponseData getResponseData(IpmiMessage message) throws IPMIException {
        // Called only for its completion code check; the returned data is not used.
        validateResponse(message);
        return new ChassisControlResponseData();
    }
}
