/*
 * Bit 0 clear maps to IpmbSlaveAddress, and bit 0 set maps to SystemSoftwareId.
 */
package org.brilevio.ipmi.core.coding.commands.sdr.record;

/**
 * What the owner ID of a sensor is: bit 0 of the owner ID byte.
 */
public enum AddressType {
    IpmbSlaveAddress,
    SystemSoftwareId,
}
