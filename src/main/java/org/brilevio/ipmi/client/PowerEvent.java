package org.brilevio.ipmi.client;

/**
 * A power event reported by the chassis.
 */
public enum PowerEvent {
	/**
	 * The declaration order fixes ordinal(); appending new constants keeps the existing ordinals.
	 */
	AC_FAILED,
	POWER_OVERLOAD,
	INTERLOCK,
	POWER_FAULT,
	IPMI_COMMAND,
}
