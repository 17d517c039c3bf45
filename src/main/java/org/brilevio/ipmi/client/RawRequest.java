/*
 * Checks a caller's network function, command code and data bytes as each is given, then has
 * execute() wrap them in a RawCommand and send it through the client with the optional timeout.
 * RawCommand turns whatever LAN response comes back into a RawResponse, keeping its completion
 * code and data.
 */
package org.brilevio.ipmi.client;

import java.time.Duration;
import java.util.Objects;

import org.brilevio.ipmi.core.coding.commands.IpmiCommandCoder;
import org.brilevio.ipmi.core.coding.payload.lan.IpmiLanMessage;
import org.brilevio.ipmi.core.coding.payload.lan.IpmiLanRequest;
import org.brilevio.ipmi.core.coding.payload.lan.IpmiLanResponse;
import org.brilevio.ipmi.core.coding.payload.lan.NetworkFunction;
import org.brilevio.ipmi.core.coding.protocol.IpmiMessage;
import org.brilevio.ipmi.core.common.TypeConverter;

/**
 * An IPMI request with a caller-chosen network function, command code and data.
 */
public final class RawRequest {

	private static final int LAST_NETWORK_FUNCTION = 0x3E;

	private static final int MAX_BYTE = 0xFF;

	private final IpmiClient client;
	private final int networkFunction;
	private final int command;
	private byte[] data = new byte[0];
	private Duration timeout;

	RawRequest(IpmiClient client, int networkFunction, int command) {
		// Only even values from 00h to 3Eh pass: for example 07h is rejected as odd and 40h as too
		// high.
		if (networkFunction < 0 || networkFunction > LAST_NETWORK_FUNCTION || networkFunction % 2 != 0) {
			throw new IllegalArgumentException(
					"A request network function is an even number from 00h to 3Eh: " + networkFunction);
		}
		checkByte(command, "command");
		this.client = client;
		this.networkFunction = networkFunction;
		this.command = command;
	}

	/**
	 * @param bytes the data bytes, 0 to 255 each: an unsigned byte given as an {@code int}
	 * @return this request.
	 */
	public RawRequest data(int... bytes) {
		Objects.requireNonNull(bytes, "bytes");
		// The new array replaces the current data only after every byte passes, so a rejected
		// value leaves the data set earlier unchanged.
		byte[] encoded = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			checkByte(bytes[i], "data byte");
			// The cast keeps the low eight bits, so 200 is stored as the signed byte -56 and still
			// goes out as C8h.
			encoded[i] = (byte) bytes[i];
		}
		this.data = encoded;
		return this;
	}

	/**
	 * Sets the timeout of the request.
	 *
	 * @param deadline the timeout.
	 * @return this request.
	 */
	public RawRequest timeout(Duration deadline) {
		this.timeout = IpmiClient.checkTimeout(deadline, "timeout");
		return this;
	}

	/**
	 * Sends the request.
	 *
	 * @return the response.
	 */
	public RawResponse execute() {
		return client.send(new RawCommand(networkFunction, command, data), timeout);
	}

	private static void checkByte(int value, String what) {
		if (value < 0 || value > MAX_BYTE) {
			throw new IllegalArgumentException("A " + what + " is a byte, 0 to 255: " + value);
		}
	}

	private static final class RawCommand extends IpmiCommandCoder<RawResponse> {

		private final int networkFunction;
		private final byte command;
		private final byte[] data;

		private RawCommand(int networkFunction, int command, byte[] data) {
			this.networkFunction = networkFunction;
			this.command = (byte) command;
			this.data = data;
		}

		@Override
		public int getNetworkFunctionCode() {
			return networkFunction;
		}

		@Override
		public NetworkFunction getNetworkFunction() {
			// No NetworkFunction constant is given, so an IpmiCompletionCodeException built from
			// this command records a null network function; the number sent comes from
			// getNetworkFunctionCode.
			return null;
		}

		@Override
		public byte getCommandCode() {
			return command;
		}

		@Override
		protected IpmiLanMessage preparePayload(int sequenceNumber) {
			// The sequence number is narrowed to one byte for the LAN request.
			return new IpmiLanRequest(networkFunction, command, data, TypeConverter.intToByte(sequenceNumber));
		}

		@Override
		public RawResponse getResponseData(IpmiMessage message) {
			if (!(message.getPayload() instanceof IpmiLanResponse)) {
				throw new IllegalArgumentException("Invalid response payload");
			}
			IpmiLanResponse payload = (IpmiLanResponse) message.getPayload();
			// The completion code is copied whatever its value, so an error reply still yields a
			// RawResponse.
			return new RawResponse(payload.getCompletionCode(), payload.getRawCompletionCode(), payload.getData());
		}
	}
}
