/*
 * Template for Activate Payload commands: a subclass names the payload type and supplies four
 * auxiliary request bytes and an empty response object. preparePayload lays these into the six
 * request bytes. getResponseData checks the completion code and the length before the response
 * object decodes itself. The cipher suite is held here for callers and starts as the empty suite.
 */
package org.brilevio.ipmi.core.coding.commands.payload;

import org.brilevio.ipmi.core.coding.commands.IpmiCommandCoder;
import org.brilevio.ipmi.core.coding.payload.IpmiPayload;
import org.brilevio.ipmi.core.coding.payload.lan.IPMIException;
import org.brilevio.ipmi.core.coding.payload.lan.IpmiLanRequest;
import org.brilevio.ipmi.core.coding.payload.lan.NetworkFunction;
import org.brilevio.ipmi.core.coding.protocol.IpmiMessage;
import org.brilevio.ipmi.core.coding.protocol.PayloadType;
import org.brilevio.ipmi.core.coding.security.CipherSuite;
import org.brilevio.ipmi.core.common.TypeConverter;

/**
 * Activate Payload (48h): starts an instance of a payload type over the session.
 *
 * @param <R> the response of the payload type
 */
public abstract class ActivatePayload<R extends ActivatePayloadResponseData> extends IpmiCommandCoder<R> {

    /**
     * Replies shorter than this are rejected before decode, which reads up to byte 9.
     */
    private static final int RESPONSE_LENGTH = 12;

    private final int payloadInstance;
    private CipherSuite cipherSuite = CipherSuite.getEmpty();

    protected ActivatePayload(int payloadInstance) {
        this.payloadInstance = payloadInstance;
    }

    public abstract PayloadType getPayloadType();

    /**
     * @return the 4 auxiliary request bytes of the payload type
     */
    protected abstract byte[] prepareAuxilaryRequestData();

    protected abstract R createEmptyResponse();

    /**
     * @return the cipher suite of the session, which decides the encryption and authentication of the
     *         payload
     */
    public CipherSuite getCipherSuite() {
        return cipherSuite;
    }

    public void setCipherSuite(CipherSuite cipherSuite) {
        this.cipherSuite = cipherSuite;
    }

    @Override
    public byte getCommandCode() {
        return 0x48;
    }

    @Override
    public NetworkFunction getNetworkFunction() {
        return NetworkFunction.ApplicationRequest;
    }

    @Override
    protected IpmiPayload preparePayload(int sequenceNumber) {
        // Byte 0 is the payload type code, byte 1 the instance and bytes 2 to 5 the auxiliary
        // data.
        final byte[] data = new byte[6];
        data[0] = TypeConverter.intToByte(getPayloadType().getCode());
        data[1] = TypeConverter.intToByte(payloadInstance);
        // Only the first 4 auxiliary bytes are copied; a shorter array makes arraycopy throw
        // IndexOutOfBoundsException.
        System.arraycopy(prepareAuxilaryRequestData(), 0, data, 2, 4);
        return new IpmiLanRequest(getNetworkFunction(), getCommandCode(), data, TypeConverter.intToByte(sequenceNumber));
    }

    @Override
    public R getResponseData(IpmiMessage message) throws IPMIException {
        final byte[] data = validateResponse(message);
        if (data == null || data.length < RESPONSE_LENGTH) {
            throw new IllegalArgumentException("Activate Payload returns " + RESPONSE_LENGTH + " bytes");
        }
        // The subclass supplies a fresh object on each call, and decode is package-private, so
        // only code in this package fills it in.
        final R response = createEmptyResponse();
        response.decode(data);
        return response;
    }
}
