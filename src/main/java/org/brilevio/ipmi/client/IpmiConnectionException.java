package org.brilevio.ipmi.client;

/**
 * The connection to the BMC failed.
 */
public class IpmiConnectionException extends IpmiClientException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message the description of the failure.
	 * @param cause   the cause of the failure.
	 */
	public IpmiConnectionException(String message, Throwable cause) {
		// FruReader always rethrows this, even for bridged reads.
		super(message, cause);
	}
}
