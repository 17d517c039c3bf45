package org.brilevio.ipmi.client;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Optional;
import java.util.Set;

import org.brilevio.ipmi.core.coding.commands.chassis.ChassisIdentifyState;
import org.brilevio.ipmi.core.coding.commands.chassis.GetChassisStatusResponseData;
import org.brilevio.ipmi.core.coding.commands.chassis.PowerRestorePolicy;

/** The power and fault state of a chassis, as its BMC reports it. */
@SuppressFBWarnings(
		value = "EI_EXPOSE_REP",
		justification = "The decoded reply of the protocol core is handed out by reference for the " +
				"callers that need its every field")
public final class ChassisStatus {

	/**
	 * Every accessor reads this reply on each call. Nothing is copied, so changes made through
	 * data() show here.
	 */
	private final GetChassisStatusResponseData data;

	ChassisStatus(GetChassisStatusResponseData data) {
		this.data = data;
	}

	/** @return whether the chassis is powered on */
	public boolean powerOn() {
		return data.isPowerOn();
	}

	/** @return the restore policy */
	public PowerRestorePolicy powerRestorePolicy() {
		return data.getPowerRestorePolicy();
	}

	/** @return the last power events the BMC recorded, never <code>null</code> */
	public Set<PowerEvent> lastPowerEvents() {
		// An EnumSet iterates in declaration order, so the printed events keep that order. When no
		// event is recorded the result is an empty set, never null.
		var events = EnumSet.noneOf(PowerEvent.class);
		if (data.acFailed()) events.add(PowerEvent.AC_FAILED);
		if (data.wasPowerOverload()) events.add(PowerEvent.POWER_OVERLOAD);
		if (data.wasInterlock()) events.add(PowerEvent.INTERLOCK);
		if (data.wasPowerFault()) events.add(PowerEvent.POWER_FAULT);
		if (data.wasIpmiPowerOn()) events.add(PowerEvent.IPMI_COMMAND);
		return Collections.unmodifiableSet(events);
	}

	/** @return whether a power supply fault is detected */
	public boolean powerFault() {
		return data.isPowerFault();
	}

	/** @return whether overload conditions exist */
	public boolean powerOverload() {
		return data.isPowerOverload();
	}

	/** @return whether the power interlock is active */
	public boolean interlock() {
		return data.isInterlock();
	}

	/** @return whether a power control fault is detected */
	public boolean powerControlFault() {
		return data.isPowerControlFault();
	}

	/** @return whether a cooling fault is detected */
	public boolean coolingFault() {
		return data.coolingFaultDetected();
	}

	/** @return whether a drive fault is detected */
	public boolean driveFault() {
		return data.driveFaultDetected();
	}

	/** @return whether the chassis intrusion is active */
	public boolean intrusion() {
		return data.isChassisIntrusionActive();
	}

	/** @return whether the front panel lockout is active */
	public boolean frontPanelLockout() {
		return data.isFrontPanelLockoutActive();
	}

	/** @return the identify state when the BMC reports it, empty otherwise */
	public Optional<ChassisIdentifyState> identifyState() {
		// The state is read only when the reply reports identify support. Optional.of then needs
		// it to be non-null.
		return data.isChassisIdentifyCommandSupported() ?
				Optional.of(data.getChassisIdentifyState()) :
				Optional.empty();
	}

	/** @return the decoded reply of the protocol core */
	public GetChassisStatusResponseData data() {
		return data;
	}

	@Override
	public String toString() {
		// No last power event prints as an empty set, [].
		var text = new StringBuilder("Power ").append(powerOn() ? "on" : "off")
				.append(", restore policy ").append(powerRestorePolicy())
				.append(", last power event ").append(lastPowerEvents());
		// Each fault is named only when its flag is set, so a healthy chassis shows just power,
		// policy and events.
		if (powerFault()) text.append(", power fault");
		if (powerOverload()) text.append(", power overload");
		if (interlock()) text.append(", interlock");
		if (powerControlFault()) text.append(", power control fault");
		if (coolingFault()) text.append(", cooling fault");
		if (driveFault()) text.append(", drive fault");
		if (intrusion()) text.append(", intrusion");
		if (frontPanelLockout()) text.append(", front panel lockout");
		identifyState().ifPresent(state -> text.append(", identify ").append(state));
		return text.toString();
	}
}
