package org.brilevio.ipmi.core.coding.commands.payload;

/**
 * The response to Activate Payload for Serial over LAN.
 */
public class ActivateSolPayloadResponseData extends ActivatePayloadResponseData {
}
