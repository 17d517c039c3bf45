package org.brilevio.ipmi.client;

import org.brilevio.ipmi.core.coding.payload.CompletionCode;

/**
 * Failed to open the session: the connection or the authentication was rejected.
 * <p>
 * The completion code the channel answered with, when known, is given by
 * {@link #statusCode()}.
 */
public class IpmiAuthenticationException extends IpmiClientException {

	private static final long serialVersionUID = 1L;

	/**
	 * Null when the channel's completion code is not known.
	 */
	private final CompletionCode statusCode;

	/**
	 * @param message the description of the authentication failure.
	 * @param cause   the cause of the failure.
	 */
	public IpmiAuthenticationException(String message, Throwable cause) {
		this(message, null, cause);
	}

	/**
	 * @param message    the description of the authentication failure.
	 * @param statusCode the completion code the channel answered with.
	 * @param cause      the cause of the failure.
	 */
	public IpmiAuthenticationException(String message, CompletionCode statusCode, Throwable cause) {
		super(message, cause);
		this.statusCode = statusCode;
	}

	/**
	 * @return the completion code the channel answered with, or {@code null} when
	 * it is not known.
	 */
	public CompletionCode statusCode() {
		return statusCode;
	}
}
