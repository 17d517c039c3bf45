package org.brilevio.ipmi.client;

/**
 * A request got no reply in time.
 */
public class IpmiTimeoutException extends IpmiClientException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message the description of the timeout.
	 */
	public IpmiTimeoutException(String message) {
		// FruReader records this and moves on for a bridged read, unless the exchange is lost.
		super(message);
	}

	/**
	 * @param message the description of the timeout.
	 * @param cause   the cause of the timeout.
	 */
	public IpmiTimeoutException(String message, Throwable cause) {
		super(message, cause);
	}
}
