package org.brilevio.ipmi.core.coding.commands.session;

import org.brilevio.ipmi.core.coding.commands.ResponseData;

/**
 * The response to Close Session, which carries no data.
 */
public class CloseSessionResponseData implements ResponseData {
}
