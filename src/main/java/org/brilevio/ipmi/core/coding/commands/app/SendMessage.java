/*
 * Wraps another command coder so that its request is forwarded to a device at a given channel and
 * slave address. preparePayload encodes the inner request, puts a tracking-and-channel byte in
 * front of it and sends it as command 0x34. answers accepts either the outer reply or one that the
 * inner command matches, and getResponseData unwraps the embedded reply before the inner command
 * decodes it. The acknowledged flag is shared by these calls: each preparePayload clears it, and
 * an outer reply with completion code Ok sets it.
 */
package org.brilevio.ipmi.core.coding.commands.app;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Objects;

import org.brilevio.ipmi.core.coding.commands.IpmiCommandCoder;
import org.brilevio.ipmi.core.coding.commands.ResponseData;
import org.brilevio.ipmi.core.coding.payload.CompletionCode;
import org.brilevio.ipmi.core.coding.payload.IpmiPayload;
import org.brilevio.ipmi.core.coding.payload.lan.IPMIException;
import org.brilevio.ipmi.core.coding.payload.lan.IpmiLanMessage;
import org.brilevio.ipmi.core.coding.payload.lan.IpmiLanRequest;
import org.brilevio.ipmi.core.coding.payload.lan.IpmiLanResponse;
import org.brilevio.ipmi.core.coding.payload.lan.NetworkFunction;
import org.brilevio.ipmi.core.coding.protocol.IpmiMessage;
import org.brilevio.ipmi.core.common.TypeConverter;

public class SendMessage<R extends ResponseData> extends IpmiCommandCoder<R> {
    public static final byte COMMAND_CODE = 0x34;

    /**
     * ORed with the channel number to form the first data byte.
     */
    private static final int TRACK_REQUEST = 0x40;
    private static final int MAX_CHANNEL = 0b1111;
    private static final int MAX_ADDRESS = 0xff;

    private final int channel;
    private final int address;
    private final IpmiCommandCoder<R> command;
    private volatile boolean acknowledged;

    public SendMessage(final int channel, final int address, final IpmiCommandCoder<R> command) {
        if (channel < 0 || channel > MAX_CHANNEL) {
            throw new IllegalArgumentException("Invalid channel number: " + channel);
        }
        // The slave address must fit in a byte and be even, so 0x20 passes and 0x21 is rejected.
        if (address < 0 || address > MAX_ADDRESS || (address & 0x1) != 0) {
            throw new IllegalArgumentException(String.format("Invalid slave address: %02Xh", address));
        }

        this.channel = channel;
        this.address = address;
        this.command = Objects.requireNonNull(command, "command");
    }

    public IpmiCommandCoder<R> getCommand() {
        return command;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    @Override
    public byte getCommandCode() {
        return COMMAND_CODE;
    }

    @Override
    public NetworkFunction getNetworkFunction() {
        return NetworkFunction.ApplicationRequest;
    }

    @Override
    protected IpmiPayload preparePayload(int sequenceNumber) throws NoSuchAlgorithmException, InvalidKeyException {
        acknowledged = false;
        final IpmiLanRequest request = encodeRequest(command, sequenceNumber);
        // Set before getPayloadData so that the copied bytes carry the target slave address.
        request.setResponderAddress(TypeConverter.intToByte(address));

        final byte[] message = request.getPayloadData();
        final byte[] data = new byte[1 + message.length];
        // Channel 7 gives 0x47; the inner request bytes follow from index 1.
        data[0] = TypeConverter.intToByte(TRACK_REQUEST | channel);
        System.arraycopy(message, 0, data, 1, message.length);

        return new IpmiLanRequest(getNetworkFunction(), getCommandCode(), data, TypeConverter.intToByte(sequenceNumber));
    }

    @Override
    public boolean answers(IpmiLanMessage reply) {
        if (super.answers(reply)) {
            // An Ok outer reply counts as the answer only when it carries data; a reply with any
            // other completion code ends the match at once.
            if (   reply instanceof IpmiLanResponse response
                    && response.getCompletionCode() == CompletionCode.Ok) {
                acknowledged = true;
                return reply.getData() != null;
            }
            return true;
        }

        // Replies that the outer command does not match are offered to the inner command.
        return command.answers(reply);
    }

    @Override
    public R getResponseData(IpmiMessage message) throws IPMIException, NoSuchAlgorithmException, InvalidKeyException {
        if (   message.getPayload() instanceof IpmiLanMessage reply
                && super.answers(reply)) {
            final byte[] embedded = validateResponse(message);
            if (embedded == null) {
                throw new IllegalArgumentException("The response to Send Message carries no response of the controller");
            }

            // The message is changed in place: its payload becomes the embedded reply, so the
            // inner command decodes it as its own.
            message.setPayload(new IpmiLanResponse(embedded));
        }

        return command.getResponseData(message);
    }

    /**
     * Returns a descriptive name for the completion codes specific to Send Message.
     */
    public static String describeCompletionCode(int rawCode) {
        // Only 0x80 to 0x83 have names here; every other code, including the general ones, yields
        // null.
        switch (rawCode) {
            case 0x80:
                return "Invalid session handle";
            case 0x81:
                return "Lost arbitration on the bus of the controller";
            case 0x82:
                return "Bus error on the bus of the controller";
            case 0x83:
                return "NAK on write: no controller acknowledged the address";
            default:
                return null;
        }
    }
}
