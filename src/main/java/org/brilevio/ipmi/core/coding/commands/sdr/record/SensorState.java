/*
 * Seven field-less constants: Ok, plus three levels from non-critical to non-recoverable for each
 * direction.
 */
package org.brilevio.ipmi.core.coding.commands.sdr.record;

/**
 * The most severe threshold a threshold sensor's reading is at or beyond.
 */
public enum SensorState {
    Ok,
    BelowLowerNonCritical,
    BelowLowerCritical,
    BelowLowerNonRecoverable,
    AboveUpperNonCritical,
    AboveUpperCritical,
    AboveUpperNonRecoverable,
}
