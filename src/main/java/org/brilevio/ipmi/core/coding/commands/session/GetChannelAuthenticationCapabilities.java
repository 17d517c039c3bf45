/*
 * Builds the Get Channel Authentication Capabilities request from a channel byte and a privilege
 * byte, and hands the bytes that validateResponse returns to
 * GetChannelAuthenticationCapabilitiesResponseData for decoding. The constructor replaces
 * MaximumAvailable with Administrator before any code is read, so getCode is never called on
 * MaximumAvailable here.
 */
package org.brilevio.ipmi.core.coding.commands.session;

import org.brilevio.ipmi.core.coding.commands.IpmiCommandCoder;
import org.brilevio.ipmi.core.coding.commands.PrivilegeLevel;
import org.brilevio.ipmi.core.coding.payload.IpmiPayload;
import org.brilevio.ipmi.core.coding.payload.lan.IPMIException;
import org.brilevio.ipmi.core.coding.payload.lan.IpmiLanRequest;
import org.brilevio.ipmi.core.coding.payload.lan.NetworkFunction;
import org.brilevio.ipmi.core.coding.protocol.IpmiMessage;
import org.brilevio.ipmi.core.common.TypeConverter;

/**
 * Get Channel Authentication Capabilities (App 38h) for the current channel, asking for the IPMI
 * v2.0 extended data. It is sent before a session, in an IPMI v1.5 message.
 */
public class GetChannelAuthenticationCapabilities
        extends IpmiCommandCoder<GetChannelAuthenticationCapabilitiesResponseData> {

    /**
     * Bit 7 of the channel byte; ORed with the channel number it makes 8Eh.
     */
    private static final int IPMI20_EXTENDED_DATA = 0x80;
    /**
     * Channel number 0Eh, which selects the current channel.
     */
    private static final int CURRENT_CHANNEL = 0x0e;

    private final PrivilegeLevel level;

    /**
     * @param level the requested maximum privilege level; for MaximumAvailable, which has no code
     *        here, Administrator is asked
     */
    public GetChannelAuthenticationCapabilities(PrivilegeLevel level) {
        this.level = level == PrivilegeLevel.MaximumAvailable ? PrivilegeLevel.Administrator : level;
    }

    @Override
    public byte getCommandCode() {
        return 0x38;
    }

    @Override
    public NetworkFunction getNetworkFunction() {
        return NetworkFunction.ApplicationRequest;
    }

    @Override
    protected IpmiPayload preparePayload(int sequenceNumber) {
        // The first byte is 80h | 0Eh = 8Eh; the second is the level's code, unmasked.
        return new IpmiLanRequest(getNetworkFunction(), getCommandCode(),
                new byte[] { TypeConverter.intToByte(IPMI20_EXTENDED_DATA | CURRENT_CHANNEL),
                        TypeConverter.intToByte(level.getCode()) },
                TypeConverter.intToByte(sequenceNumber));
    }

    @Override
    public GetChannelAuthenticationCapabilitiesResponseData getResponseData(IpmiMessage message) throws IPMIException {
        return new GetChannelAuthenticationCapabilitiesResponseData(validateResponse(message));
    }
}
