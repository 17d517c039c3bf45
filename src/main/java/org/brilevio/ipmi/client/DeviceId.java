package org.brilevio.ipmi.client;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import org.brilevio.ipmi.core.coding.commands.app.GetDeviceIdResponseData;

/** The identification of an IPMI management controller. */
public final class DeviceId {

	private final GetDeviceIdResponseData data;

	DeviceId(GetDeviceIdResponseData data) {
		// The reply is held by reference, and every accessor reads it on each call.
		this.data = data;
	}

	/** @return the device identifier */
	public int id() {
		return data.getDeviceId();
	}

	/** @return the device revision */
	public int revision() {
		return data.getDeviceRevision();
	}

	/** @return the major and minor firmware revision */
	public String firmwareRevision() {
		return data.getFirmwareRevision();
	}

	/** @return the auxiliary firmware revision */
	public byte[] auxiliaryFirmwareRevision() {
		return data.getAuxiliaryFirmwareRevision();
	}

	/** @return the IPMI compliance */
	public String ipmiVersion() {
		return data.getIpmiVersion();
	}

	/** @return the IANA enterprise number of the controller manufacturer */
	public int manufacturerId() {
		return data.getManufacturerId();
	}

	/** @return the manufacturer specific product identifier */
	public int productId() {
		return data.getProductId();
	}

	/** @return whether the controller is available */
	public boolean available() {
		return data.isDeviceAvailable();
	}

	/** @return whether the controller provides device SDRs */
	public boolean providesDeviceSdrs() {
		return data.providesDeviceSdrs();
	}

	/** @return the optional functions the controller offers, never <code>null</code> */
	public Set<DeviceFunction> functions() {
		// Every constant is tested against the same byte, so 0x05 gives SENSOR_DEVICE and
		// SEL_DEVICE.
		var functions = EnumSet.noneOf(DeviceFunction.class);
		for (DeviceFunction function : DeviceFunction.values()) {
			if (function.isSetIn(data.getAdditionalDeviceSupport())) {
				functions.add(function);
			}
		}
		return Collections.unmodifiableSet(functions);
	}

	/** @return the decoded reply of the protocol core */
	public GetDeviceIdResponseData data() {
		return data;
	}

	@Override
	public String toString() {
		// The auxiliary firmware revision, availability and device SDR support are left out of
		// this text.
		return "Device " + id() +
				" revision " + revision() +
				", firmware " + firmwareRevision() +
				", IPMI " + ipmiVersion() +
				", manufacturer " + manufacturerId() +
				", product " + productId() +
				", " + functions();
	}
}
