package org.brilevio.ipmi.core.coding.commands.sdr.record;

/**
 * A record of a type the specification defines but this library does not use.
 */
public class UndecodedRecord extends SensorRecord {
}
