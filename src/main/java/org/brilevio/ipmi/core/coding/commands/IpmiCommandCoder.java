/*
 * Base of the command coders. A subclass supplies its command code and network function, builds
 * its request in preparePayload and decodes the reply in getResponseData. A sender calls
 * encodeRequest for each send or resend and uses answers to match an incoming message to the
 * command. It then hands the matching message to getResponseData, which in every shown subclass
 * starts with validateResponse to reject error completion codes and reach the response data bytes.
 */
package org.brilevio.ipmi.core.coding.commands;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import org.brilevio.ipmi.core.coding.payload.CompletionCode;
import org.brilevio.ipmi.core.coding.payload.IpmiPayload;
import org.brilevio.ipmi.core.coding.payload.lan.IPMIException;
import org.brilevio.ipmi.core.coding.payload.lan.IpmiLanMessage;
import org.brilevio.ipmi.core.coding.payload.lan.IpmiLanRequest;
import org.brilevio.ipmi.core.coding.payload.lan.IpmiLanResponse;
import org.brilevio.ipmi.core.coding.payload.lan.NetworkFunction;
import org.brilevio.ipmi.core.coding.protocol.IpmiMessage;

/**
 * Encodes one IPMI command into a request and decodes its response.
 *
 * @param <R> the decoded response
 */
public abstract class IpmiCommandCoder<R extends ResponseData> {

    public abstract byte getCommandCode();

    public abstract NetworkFunction getNetworkFunction();

    /**
     * @return the code of the request network function; a command without a
     *         {@link NetworkFunction} overrides it
     */
    public int getNetworkFunctionCode() {
        // answers compares replies against this code plus one, so an override also changes which
        // replies match.
        return getNetworkFunction().getCode();
    }

    /**
     * @param sequenceNumber the request sequence number, of which the low 6 bits are sent
     * @return the request message
     */
    protected abstract IpmiPayload preparePayload(int sequenceNumber) throws NoSuchAlgorithmException, InvalidKeyException;

    /**
     * Decodes the response carried by the message.
     *
     * @throws IPMIException for an error completion code
     */
    public abstract R getResponseData(IpmiMessage message) throws IPMIException, NoSuchAlgorithmException, InvalidKeyException;

    /**
     * @return true when the reply is the response to this command: the response network function
     *         of the request's and the same command code
     */
    public boolean answers(IpmiLanMessage reply) {
        // A request whose network function code is n expects a reply carrying n + 1; a request
        // object, or a response to another command code, gives false.
        return reply instanceof IpmiLanResponse
                && reply.getNetworkFunctionCode() == getNetworkFunctionCode() + 1
                && reply.getCommandCode() == getCommandCode();
    }

    /**
     * Encodes the command's request again, as each send and resend does.
     */
    public static IpmiLanRequest encodeRequest(IpmiCommandCoder<?> command, int sequenceNumber)
            throws NoSuchAlgorithmException, InvalidKeyException {
        // The cast holds for every shown subclass, since each one builds an IpmiLanRequest; a
        // payload of another kind would throw ClassCastException here.
        return (IpmiLanRequest) command.preparePayload(sequenceNumber);
    }

    /**
     * @return the response data, null when there is none
     * @throws IPMIException unless the completion code is {@link CompletionCode#Ok}
     */
    protected byte[] validateResponse(IpmiMessage message) throws IPMIException {
        // A payload other than a response throws IllegalArgumentException, not IPMIException, so
        // callers that catch only IPMIException do not see it.
        if (!(message.getPayload() instanceof IpmiLanResponse response)) {
            throw new IllegalArgumentException("The message carries no IPMI response");
        }
        if (response.getCompletionCode() != CompletionCode.Ok) {
            // The exception carries the raw completion code byte rather than the CompletionCode
            // constant.
            throw new IPMIException(response.getRawCompletionCode());
        }
        return response.getData();
    }
}
