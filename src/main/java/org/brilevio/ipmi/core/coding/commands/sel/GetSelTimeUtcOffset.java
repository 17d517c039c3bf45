package org.brilevio.ipmi.core.coding.commands.sel;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import org.brilevio.ipmi.core.coding.commands.IpmiCommandCoder;
import org.brilevio.ipmi.core.coding.payload.IpmiPayload;
import org.brilevio.ipmi.core.coding.payload.lan.IPMIException;
import org.brilevio.ipmi.core.coding.payload.lan.IpmiLanRequest;
import org.brilevio.ipmi.core.coding.payload.lan.NetworkFunction;
import org.brilevio.ipmi.core.coding.protocol.IpmiMessage;
import org.brilevio.ipmi.core.common.TypeConverter;

/**
 * The GetSelTimeUtcOffset class represents the IPMI "Get SEL Time UTC Offset" command.
 * This command retrieves the UTC offset
 * added to the System Event Log Timestamp to make
 * correlating System Event Log entries between systems possible. Response
 * is a 2's complement number of minutes that is added to the
 * System Event Log Timestamp (local time) to make time
 * correlation possible.
 */
public class GetSelTimeUtcOffset extends IpmiCommandCoder<GetSelTimeUtcOffsetResponseData> {

	/**
	 * The offset is two bytes. A payload of any other length is rejected below.
	 */
	private static final int RESPONSE_LENGTH = 2;

	/**
	 * IPMI command code for "Get SEL Time UTC Offset"
	 *
	 * @return The command code as a byte.
	 */
	@Override
	public byte getCommandCode() {
		return 0x5C;
	}

	/**
	 * The network function for the IPMI message.
	 *
	 * @return NetworkFunction representing Storage functions.
	 */
	@Override
	public NetworkFunction getNetworkFunction() {
		return NetworkFunction.StorageRequest;
	}

	/**
	 * Builds the IPMI request payload for the "Get SEL Time UTC Offset" command.
	 *
	 * @param requestSequence The sequence number for the request.
	 * @return The request payload.
	 * @throws NoSuchAlgorithmException if a required algorithm isn't available.
	 * @throws InvalidKeyException      if a key is invalid.
	 */
	@Override
	protected IpmiPayload preparePayload(final int requestSequence) throws NoSuchAlgorithmException, InvalidKeyException {
		// The request carries no data bytes. The sequence number is narrowed to a single byte.
		return new IpmiLanRequest(getNetworkFunction(), getCommandCode(), null,
				TypeConverter.intToByte(requestSequence));
	}

	/**
	 * Parses the IPMI response and extracts the SEL Time offset in minutes.
	 *
	 * @param response The IPMI message response.
	 * @return The response data containing the offset in minutes.
	 * @throws IPMIException            if the response parsing fails.
	 * @throws NoSuchAlgorithmException if a required algorithm isn't available.
	 * @throws InvalidKeyException      if a key is invalid.
	 */
	@Override
	public GetSelTimeUtcOffsetResponseData getResponseData(final IpmiMessage response) throws IPMIException,
			NoSuchAlgorithmException, InvalidKeyException {
		byte[] data = validateResponse(response);
		// Both null and a wrong length raise IllegalArgumentException, not IPMIException. This
		// check must run before data[0] and data[1] are indexed.
		if (data == null || data.length != RESPONSE_LENGTH) {
			throw new IllegalArgumentException("Invalid response payload length: " + (data != null ? data.length : "null"));
		}

		GetSelTimeUtcOffsetResponseData responseData = new GetSelTimeUtcOffsetResponseData();
		// Little-endian 16-bit signed value
		int offset = (data[0] & 0xFF) | ((data[1] & 0xFF) << 8);
		// The short cast sign-extends bit 15 before widening to int. For example, bytes 0x10, 0xFE
		// give 0xFE10, which is -496 minutes, and bytes 0x2C, 0x01 give 300.
		responseData.setOffsetMinutes((short) offset);
		return responseData;
	}
}
