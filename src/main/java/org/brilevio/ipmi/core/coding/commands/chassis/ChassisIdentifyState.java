/*
 * Chassis identify states indexed by their 2-bit code, so declaration order matters.
 */
package org.brilevio.ipmi.core.coding.commands.chassis;

/**
 * The chassis identify state of Get Chassis Status, in the order of its 2-bit code.
 */
public enum ChassisIdentifyState {
    Off,
    TemporaryOn,
    IndefiniteOn,
    Reserved;
}
