/*
 * Two field-less constants naming the two values of that bit.
 */
package org.brilevio.ipmi.core.coding.commands.sel;

/**
 * Whether an event asserts or deasserts its state: bit 7 of the event dir/type byte.
 */
public enum EventDirection {
    Assertion,
    Deassertion,
}
