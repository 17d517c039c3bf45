/*
 * Two field-less constants; a caller picks the suffix style by the constant alone.
 */
package org.brilevio.ipmi.core.coding.commands.sdr.record;

/**
 * How the ID strings of the sensors sharing a compact record are told apart: by a number or by
 * letters (A to Z, then AA...).
 */
public enum InstanceModifierType {
    Numeric,
    Alpha,
}
