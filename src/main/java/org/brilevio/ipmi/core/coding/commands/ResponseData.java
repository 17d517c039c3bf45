package org.brilevio.ipmi.core.coding.commands;

/**
 * The decoded data of a command's response.
 */
public interface ResponseData {
}
