package org.brilevio.ipmi.client;

/** The optional functions of an IPMI management controller, as bits of its <code>getDeviceId</code> reply. */
public enum DeviceFunction {

	/** The controller offers sensor device access. */
	SENSOR_DEVICE(0x01),
	/** The controller offers SDR repository device access. */
	SDR_REPOSITORY_DEVICE(0x02),
	/** The controller offers SEL device access. */
	SEL_DEVICE(0x04),
	/** The controller offers FRU inventory device access. */
	FRU_INVENTORY_DEVICE(0x08),
	/** The controller offers IPMB event receiver capability. */
	IPMB_EVENT_RECEIVER(0x10),
	/** The controller offers IPMB event generator capability. */
	IPMB_EVENT_GENERATOR(0x20),
	/** The controller offers bridge capability. */
	BRIDGE(0x40),
	/** The controller offers chassis device capability. */
	CHASSIS_DEVICE(0x80);

	/**
	 * A single-bit mask within the one byte of the reply.
	 */
	private final int bit;

	DeviceFunction(int bit) {
		this.bit = bit;
	}

	/**
	 * @param additionalDeviceSupport the bits of the <code>getDeviceId</code> reply
	 *
	 * @return whether the function is supported
	 */
	public boolean isSetIn(byte additionalDeviceSupport) {
		// The byte is sign-extended, but every mask fits in 8 bits, so (byte) 0x80, which is -128,
		// still tests as set for 0x80.
		return (additionalDeviceSupport & bit) != 0;
	}
}
