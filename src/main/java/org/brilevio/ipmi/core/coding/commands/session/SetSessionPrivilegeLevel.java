/*
 * Builds the Set Session Privilege Level request from one privilege code and treats any validated
 * reply as success without reading its data. It also words refusals, giving completion codes 80h
 * and 81h the meanings they have for this command.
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
 * Set Session Privilege Level (App 3Bh): changes the privilege level of the session.
 */
public class SetSessionPrivilegeLevel extends IpmiCommandCoder<SetSessionPrivilegeLevelResponseData> {

    private final PrivilegeLevel privilegeLevel;

    public SetSessionPrivilegeLevel(PrivilegeLevel privilegeLevel) {
        this.privilegeLevel = privilegeLevel;
    }

    public PrivilegeLevel getPrivilegeLevel() {
        return privilegeLevel;
    }

    @Override
    public byte getCommandCode() {
        return 0x3b;
    }

    @Override
    public NetworkFunction getNetworkFunction() {
        return NetworkFunction.ApplicationRequest;
    }

    @Override
    protected IpmiPayload preparePayload(int sequenceNumber) {
        return new IpmiLanRequest(getNetworkFunction(), getCommandCode(),
                new byte[] { TypeConverter.intToByte(privilegeLevel.getCode()) }, TypeConverter.intToByte(sequenceNumber));
    }

    @Override
    public SetSessionPrivilegeLevelResponseData getResponseData(IpmiMessage message) throws IPMIException {
        // The result of validateResponse is ignored because the reply's data is not read.
        validateResponse(message);
        return new SetSessionPrivilegeLevelResponseData();
    }

    /**
     * @return the wording of a refusal, with the codes specific to this command
     */
    public static String describeRefusal(IPMIException refusal) {
        // 80h and 81h have no constant in CompletionCode, which would map them to Unknown, so they
        // are worded here; every other code goes to the exception's own wording.
        switch (refusal.getRawCode()) {
            case 0x80:
                return IPMIException.describe("Requested level not available for this user", 0x80);
            case 0x81:
                return IPMIException.describe("Requested level exceeds the channel or user privilege limit", 0x81);
            default:
                return refusal.describe();
        }
    }
}
