/*
 * Activates a Serial Over LAN payload instance. It builds the four auxiliary request bytes from
 * the session's cipher suite and supplies an empty response object for the superclass to fill.
 */
package org.brilevio.ipmi.core.coding.commands.payload;

import org.brilevio.ipmi.core.coding.protocol.PayloadType;
import org.brilevio.ipmi.core.common.TypeConverter;

public class ActivateSolPayload extends ActivatePayload<ActivateSolPayloadResponseData> {

    public ActivateSolPayload(int payloadInstance) {
        super(payloadInstance);
    }

    @Override
    public PayloadType getPayloadType() {
        return PayloadType.Sol;
    }

    @Override
    protected byte[] prepareAuxilaryRequestData() {
        // Only byte 0 gets flags; bytes 1 to 3 stay zero.
        byte[] result = new byte[4];
        // An algorithm code of 0 counts as disabled, and any other code sets its flag bit in byte
        // 0 (bit 7 for encryption, bit 6 for authentication).
        boolean isAuthenticationEnabled = getCipherSuite().getAuthenticationAlgorithm().getCode() != 0;
        boolean isEncryptionEnabled = getCipherSuite().getConfidentialityAlgorithm().getCode() != 0;

        // encryption flag
        if (isEncryptionEnabled) {
            result[0] = TypeConverter.setBitOnPosition(7, result[0]);
        }

        // authentication flag
        if (isAuthenticationEnabled) {
            result[0] = TypeConverter.setBitOnPosition(6, result[0]);
        }

        // bit 2 is always set
        result[0] = TypeConverter.setBitOnPosition(2, result[0]);
        return result;
    }

    @Override
    protected ActivateSolPayloadResponseData createEmptyResponse() {
        return new ActivateSolPayloadResponseData();
    }
}
