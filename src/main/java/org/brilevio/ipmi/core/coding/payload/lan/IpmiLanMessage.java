/*
 * Holds the fields that LAN requests and responses share; the subclasses fill them in. The request
 * encodes them into bytes and the response decodes them from bytes. The two address constants are
 * the default responder and the fixed requester.
 */
package org.brilevio.ipmi.core.coding.payload.lan;

import org.brilevio.ipmi.core.coding.payload.IpmiPayload;

/**
 * An IPMI message as it travels over LAN: addresses, network function and LUNs, sequence number,
 * command, data and the two checksums.
 */
public abstract class IpmiLanMessage extends IpmiPayload {

    /**
     * The slave address of the BMC, the default responder.
     */
    public static final byte BMC_ADDRESS = 0x20;
    /**
     * The software ID of a remote console, the requester.
     */
    public static final byte REMOTE_CONSOLE_ADDRESS = (byte) 0x81;

    protected int networkFunctionCode;
    protected byte commandCode;
    protected byte[] data;
    /**
     * The 6-bit request sequence number.
     */
    protected int sequenceNumber;

    /**
     * @return the data bytes after the command (and completion code), null when there are none
     */
    public byte[] getData() {
        // An empty array is reported as null as well, so callers need to test only for null.
        return data == null || data.length == 0 ? null : data;
    }

    public int getNetworkFunctionCode() {
        return networkFunctionCode;
    }

    public byte getCommandCode() {
        return commandCode;
    }

    public int getSequenceNumber() {
        return sequenceNumber;
    }
}
