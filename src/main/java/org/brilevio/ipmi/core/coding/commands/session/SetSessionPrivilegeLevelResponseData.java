package org.brilevio.ipmi.core.coding.commands.session;

import org.brilevio.ipmi.core.coding.commands.ResponseData;

/**
 * The response to Set Session Privilege Level; the new level it carries is not read.
 */
public class SetSessionPrivilegeLevelResponseData implements ResponseData {
}
