package org.brilevio.ipmi.client;

/**
 * Base class of the unchecked exceptions raised by {@link IpmiClient}.
 */
public class IpmiClientException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message the description of the failure.
	 */
	public IpmiClientException(String message) {
		// Timeout, connection and completion code failures extend this class, so catching it also
		// takes them.
		super(message);
	}

	/**
	 * @param message the description of the failure.
	 * @param cause   the cause of the failure.
	 */
	public IpmiClientException(String message, Throwable cause) {
		super(message, cause);
	}
}
