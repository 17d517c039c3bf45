package org.brilevio.ipmi.core.coding.commands.session;

import org.brilevio.ipmi.core.coding.commands.IpmiCommandCoder;
import org.brilevio.ipmi.core.coding.payload.IpmiPayload;
import org.brilevio.ipmi.core.coding.payload.lan.IPMIException;
import org.brilevio.ipmi.core.coding.payload.lan.IpmiLanRequest;
import org.brilevio.ipmi.core.coding.payload.lan.NetworkFunction;
import org.brilevio.ipmi.core.coding.protocol.IpmiMessage;
import org.brilevio.ipmi.core.common.TypeConverter;

/**
 * The GetSessionInfo class represents the IPMI "Get Session Info" command.
 * This command retrieves information about active sessions.
 */
public class GetSessionInfo extends IpmiCommandCoder<GetSessionInfoResponseData> {

	/**
	 * This is sent as the first request byte, ahead of the four session ID bytes.
	 */
	private static final byte LOOKUP_BY_SESSION_ID = (byte) 0xFF;
	/**
	 * A response of exactly three bytes means no session matched. Six or more bytes carry the
	 * session fields.
	 */
	private static final int SESSION_FOUND_LENGTH = 6;

	private final int sessionId;

	/**
	 * Constructs a new GetSessionInfo command with the specified session ID.
	 *
	 * @param sessionId the session ID to look up
	 */
	public GetSessionInfo(int sessionId) {
		this.sessionId = sessionId;
	}

	/**
	 * Returns the IPMI command code for Get Session Info.
	 *
	 * @return the command code as a byte
	 */
	@Override
	public byte getCommandCode() {
		return 0x3D;
	}

	/**
	 * Returns the network function for this command.
	 *
	 * @return the network function
	 */
	@Override
	public NetworkFunction getNetworkFunction() {
		return NetworkFunction.ApplicationRequest;
	}

	/**
	 * Prepares the IPMI payload for the request.
	 *
	 * @param requestSequence the sequence number for the request
	 * @return the prepared IPMI payload
	 */
	@Override
	protected IpmiPayload preparePayload(int requestSequence) {
		// The request is always five bytes: the selector, then the four bytes from
		// intToLittleEndianByteArray in array order.
		final byte[] sessionIdBytes = TypeConverter.intToLittleEndianByteArray(sessionId);
		final byte[] data = {
				LOOKUP_BY_SESSION_ID,
				sessionIdBytes[0],
				sessionIdBytes[1],
				sessionIdBytes[2],
				sessionIdBytes[3]
		};

		return new IpmiLanRequest(getNetworkFunction(), getCommandCode(), data,
				TypeConverter.intToByte(requestSequence));
	}

	/**
	 * Parses the IPMI response and returns the session information.
	 *
	 * @param response the IPMI message response
	 * @return the parsed session information
	 * @throws IPMIException if the response validation fails
	 */
	@Override
	public GetSessionInfoResponseData getResponseData(final IpmiMessage response) throws IPMIException {
		final byte[] responseData = validateResponse(response);

		// Accepted lengths are exactly 3 or at least 6. Lengths 0 to 2 and 4 to 5 throw, and bytes
		// past the sixth are ignored.
		if (responseData.length < 3 || (responseData.length > 3 && responseData.length < SESSION_FOUND_LENGTH)) {
			throw new IllegalArgumentException("Invalid response length");
		}

		final GetSessionInfoResponseData data = new GetSessionInfoResponseData();

		// Byte 1: Session Handle
		data.setSessionHandle(TypeConverter.byteToInt(responseData[0]));

		// Byte 2: Maximum Session Count
		data.setMaxSessions(TypeConverter.byteToInt(responseData[1]) & 0x3F); // Bits 0-5

		// Byte 3: Active Session Count
		data.setActiveSessions(TypeConverter.byteToInt(responseData[2]) & 0x3F); // Bits 0-5

		// Optional fields for session found
		if (responseData.length >= SESSION_FOUND_LENGTH) {
			// Without these bytes, sessionFound stays false and userId, privilegeLevel and channel
			// keep their default of 0.
			data.setSessionFound(true);
			// Byte 4: User ID
			data.setUserId(TypeConverter.byteToInt(responseData[3]) & 0x3F); // Bits 0-5

			// Byte 5: Session Privilege Level
			data.setPrivilegeLevel(TypeConverter.byteToInt(responseData[4]) & 0x0F); // Bits 0-3

			// Byte 6: Session Channel Number
			data.setChannel(TypeConverter.byteToInt(responseData[5]) & 0x0F); // Bits 0-3
		}

		return data;
	}
}
