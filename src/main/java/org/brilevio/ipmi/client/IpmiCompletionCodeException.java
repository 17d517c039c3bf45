package org.brilevio.ipmi.client;

import org.brilevio.ipmi.core.coding.commands.IpmiCommandCoder;
import org.brilevio.ipmi.core.coding.payload.CompletionCode;
import org.brilevio.ipmi.core.coding.payload.lan.IPMIException;
import org.brilevio.ipmi.core.coding.payload.lan.NetworkFunction;

/**
 * The command was answered with an error completion code.
 * <p>
 * Carries the {@linkplain #completionCode() decoded} code, the {@linkplain
 * #rawCompletionCode() raw} code, and the {@linkplain #networkFunction() network
 * function} and {@linkplain #command() command} of the failed operation, so
 * callers can branch without parsing the message.
 */
public class IpmiCompletionCodeException extends IpmiClientException {

	private static final long serialVersionUID = 1L;

	private final CompletionCode completionCode;
	/**
	 * Kept beside the decoded code, which can be Unknown; FruReader tests the raw value against
	 * C7h to CAh.
	 */
	private final int rawCompletionCode;
	private final NetworkFunction networkFunction;
	private final int command;

	/**
	 * @param request the command the target answered with the completion code.
	 * @param cause   the cause of the failure.
	 */
	public IpmiCompletionCodeException(IpmiCommandCoder<?> request, IPMIException cause) {
		// Masked so that command codes above 7Fh are positive: the byte C0h (-64) becomes 192.
		this(request.getClass().getSimpleName(), request.getNetworkFunction(), request.getCommandCode() & 0xFF, cause);
	}

	/**
	 * @param what  the name of the operation whose failure carried the
	 *              completion code.
	 * @param cause the cause of the failure.
	 */
	public IpmiCompletionCodeException(String what, IPMIException cause) {
		// With only a name, the network function is null and the command is -1.
		this(what, null, -1, cause);
	}

	/**
	 * @param what            the name of the operation whose failure carried the
	 *                        completion code.
	 * @param networkFunction the network function of the failed operation, or
	 *                        {@code null} when it is not known.
	 * @param command         the command code of the failed operation, or {@code -1}
	 *                        when it is not known.
	 * @param cause           the cause of the failure.
	 */
	private IpmiCompletionCodeException(String what, NetworkFunction networkFunction, int command, IPMIException cause) {
		super(describe(what, cause), cause);
		this.completionCode = cause.getCompletionCode();
		this.rawCompletionCode = cause.getRawCode();
		this.networkFunction = networkFunction;
		this.command = command;
	}

	/**
	 * @param what  the name of the operation the responder rejected.
	 * @param cause the cause of the failure.
	 * @return the failure message, adding a hint when the responder rejected the
	 *         command on privilege grounds.
	 */
	private static String describe(String what, IPMIException cause) {
		String description = what + " failed: " + cause.describe();
		// The privilege hint is added only for InsufficientPrivilege; other codes keep the plain
		// description.
		if (cause.getCompletionCode() == CompletionCode.InsufficientPrivilege) {
			description = description + ". The command requires a higher privilege than the session has: "
					+ "open the client with privilege(PrivilegeLevel.Operator) or "
					+ "privilege(PrivilegeLevel.Administrator)";
		}
		return description;
	}

	/**
	 * @return the decoded completion code; see {@link #rawCompletionCode()} for
	 * the code itself.
	 */
	public CompletionCode completionCode() {
		return completionCode;
	}

	/**
	 * @return the completion code exactly as the responder sent it.
	 */
	public int rawCompletionCode() {
		return rawCompletionCode;
	}

	/**
	 * @return the network function of the failed operation, or {@code null} when
	 * it is not known.
	 */
	public NetworkFunction networkFunction() {
		return networkFunction;
	}

	/**
	 * @return the command code of the failed operation, or {@code -1} when it is
	 * not known.
	 */
	public int command() {
		return command;
	}
}
