package org.brilevio.ipmi.core.coding.commands.chassis;

import org.brilevio.ipmi.core.coding.commands.ResponseData;

/**
 * The response to Chassis Control, which carries no data.
 */
public class ChassisControlResponseData implements ResponseData {
}
