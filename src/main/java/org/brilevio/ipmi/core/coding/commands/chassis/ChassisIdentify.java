/*
 * Builds a Chassis Identify request and checks its reply. The constructor fixes the interval and
 * force flag. preparePayload turns them into request bytes, tagged with the caller's sequence
 * number, under the Chassis request network function. getResponseData then checks the reply and
 * returns a response object that holds no fields.
 */
package org.brilevio.ipmi.core.coding.commands.chassis;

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
 * ChassisIdentify Command implementation
 * <p>
 * for the Chassis Request Net Function, Chassis Identify (04h) Command
 */
public class ChassisIdentify extends IpmiCommandCoder<ChassisIdentifyResponseData> {

	/**
	 * IDENTIFY MAX INTERVAL
	 */
	public static final int MAX_INTERVAL = 255;

	/**
	 * IDENTIFY INTERVAL
	 */
	private final int interval;

	/**
	 * FORCE
	 */
	private final boolean force;

	public ChassisIdentify(int interval, boolean force) {
		// The range 0 to 255 keeps the interval within the single request byte; for example, 256
		// or -1 throws here instead of being truncated later.
		if (interval < 0 || interval > MAX_INTERVAL) {
			throw new IllegalArgumentException("The identify interval must be between 0 and " + MAX_INTERVAL + " seconds: " + interval);
		}
		this.interval = interval;
		this.force = force;
	}

	@Override
	public byte getCommandCode() {
		return 0x04;
	}

	@Override
	public NetworkFunction getNetworkFunction() {
		return NetworkFunction.ChassisRequest;
	}

	@Override
	protected IpmiPayload preparePayload(int sequenceNumber)
			throws NoSuchAlgorithmException, InvalidKeyException {
		// With force set, the two bytes 0x00 and 0x01 are sent and the stored interval is ignored;
		// otherwise only one byte carrying the interval goes out.
		byte[] requestData = force ? new byte[]{0x00, 0x01} : new byte[]{TypeConverter.intToByte(interval)};
		return new IpmiLanRequest(getNetworkFunction(), getCommandCode(), requestData, TypeConverter.intToByte(sequenceNumber));
	}

	@Override
	public ChassisIdentifyResponseData getResponseData(final IpmiMessage responseMessage)
			throws IPMIException, NoSuchAlgorithmException, InvalidKeyException {

		// The reply must pass validateResponse first; no data bytes are read from it afterwards.
		validateResponse(responseMessage);
		return new ChassisIdentifyResponseData();

	}

}
