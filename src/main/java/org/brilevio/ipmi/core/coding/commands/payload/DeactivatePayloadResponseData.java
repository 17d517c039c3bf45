package org.brilevio.ipmi.core.coding.commands.payload;

import org.brilevio.ipmi.core.coding.commands.ResponseData;

/**
 * The response to Deactivate Payload, which carries no data.
 */
public class DeactivatePayloadResponseData implements ResponseData {
}
