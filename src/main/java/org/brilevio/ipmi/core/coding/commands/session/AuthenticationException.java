/*
 * An unchecked message-only exception; any handler catching IllegalArgumentException also catches
 * it.
 */
package org.brilevio.ipmi.core.coding.commands.session;

public class AuthenticationException extends IllegalArgumentException {
	private static final long serialVersionUID = 1L;

	public AuthenticationException(final String message) {
		super(message);
	}

}
