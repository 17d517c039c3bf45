package org.brilevio.ipmi.client;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.OptionalLong;

import org.brilevio.ipmi.core.coding.commands.sdr.record.AbstractSensorRecord;
import org.brilevio.ipmi.core.coding.commands.sdr.record.AddressType;
import org.brilevio.ipmi.core.coding.commands.sdr.record.ReadingType;
import org.brilevio.ipmi.core.coding.commands.sdr.record.SensorType;
import org.brilevio.ipmi.core.coding.commands.sel.EventDirection;
import org.brilevio.ipmi.core.coding.commands.sel.SelRecord;
import org.brilevio.ipmi.core.coding.commands.sel.SelRecordType;

/**
 * One entry of a System Event Log, displayable and exportable as is.
 *
 * <p>The descriptions are locale-neutral. The timestamps are computed from the UTC offset of
 * the SEL when the read knows it, and with no offset otherwise.</p>
 */
@SuppressFBWarnings(value = "EI_EXPOSE_REP",
		justification = "The decoded record of the protocol core is handed out by reference for the callers that need its every field")
public final class SelEntry {

	/** A timestamp up to this one counts the seconds since initialization, not a date. */
	private static final long LAST_PRE_INIT_TIMESTAMP = 0x20000000L;

	/** The timestamp which stands for an unspecified time. */
	private static final long UNSPECIFIED_TIMESTAMP = 0xFFFFFFFFL;

	/**
	 * The low nibble of event data byte 1 is the event offset.
	 */
	private static final int OFFSET_MASK = 0x0F;

	/**
	 * The owner ID is 7 bits wide.
	 */
	private static final int OWNER_ID_MASK = 0x7F;

	private static final int BYTE_MASK = 0xFF;

	/**
	 * The LUN is 2 bits wide.
	 */
	private static final int LUN_MASK = 0x03;

	private final SelRecord record;
	private final String description;
	private final int utcOffsetMinutes;

	SelEntry(final SelRecord record) {
		// Offset 0 keeps the timestamps as recorded; equality ignores the offset anyway.
		this(record, 0);
	}

	SelEntry(final SelRecord record, final int utcOffsetMinutes) {
		this.record = record;
		this.utcOffsetMinutes = utcOffsetMinutes;
		// Computed once, since the record does not change for this class.
		this.description = describe();
	}

	/** The record ID of the entry. */
	public int id() {
		return record.getRecordId();
	}

	/** The type of the record. */
	public SelRecordType type() {
		return record.getRecordType();
	}

	/**
	 * The time the event occurred, in UTC.
	 *
	 * @return the timestamp, or an empty Optional when the event predates the initialization
	 *         of the BMC (see {@link #preInitSeconds()}), or when the timestamp is not set
	 */
	public Optional<Instant> timestamp() {
		return absolute(record.getTimestamp(), utcOffsetMinutes);
	}

	/**
	 * The seconds between the initialization of the BMC and the event, for an event which
	 * occurred before that date, that is to say one which {@link #timestamp()} cannot date.
	 *
	 * @return the seconds, or an empty OptionalLong
	 */
	public OptionalLong preInitSeconds() {
		final var timestamp = record.getTimestamp();
		// Shares the threshold with absolute(), so at most one of timestamp() and preInitSeconds()
		// is present; the unspecified timestamp yields neither.
		return timestamp != null && seconds(timestamp) <= LAST_PRE_INIT_TIMESTAMP
				? OptionalLong.of(seconds(timestamp))
				: OptionalLong.empty();
	}

	/**
	 * The type of the sensor which produced the entry, for a system event.
	 *
	 * @return the sensor type, or an empty Optional
	 */
	public Optional<SensorType> sensorType() {
		return Optional.ofNullable(record.getSensorType());
	}

	/**
	 * The type of the sensor which produced the entry, in its raw form: the byte which would
	 * have sensor type {@code Oem} or {@code Reserved} is preserved, as the type as such does
	 * not know it.
	 *
	 * @return the code, or an empty OptionalInt
	 */
	public OptionalInt sensorTypeCode() {
		// Only a system event carries a sensor type code.
		return isSystemEvent() ? OptionalInt.of(record.getSensorTypeCode()) : OptionalInt.empty();
	}

	/** The number of the sensor which produced the entry, for a system event. */
	public OptionalInt sensorNumber() {
		return isSystemEvent() ? OptionalInt.of(record.getSensorNumber()) : OptionalInt.empty();
	}

	/**
	 * The raw generator ID of the event, for a system event: the owner ID shifted left by one,
	 * with bit 0 set when the owner is a system software ID, and the LUN in bits 8 and 9.
	 */
	public OptionalInt generatorId() {
		return isSystemEvent() ? OptionalInt.of(record.getGeneratorId()) : OptionalInt.empty();
	}

	/** The raw event dir/type byte of the record, for a system event. */
	public OptionalInt eventType() {
		return isSystemEvent() ? OptionalInt.of(record.getEventType()) : OptionalInt.empty();
	}

	/** The event the entry reports. */
	public Optional<ReadingType> event() {
		return Optional.ofNullable(record.getEvent());
	}

	/** The direction of the event. */
	public Optional<EventDirection> direction() {
		return Optional.ofNullable(record.getEventDirection());
	}

	/** A short, locale-neutral description of the event. */
	public String description() {
		return description;
	}

	/** The raw event data bytes of the entry. Empty if the entry has no event data. */
	public byte[] eventData() {
		// A copy, so callers cannot alter the record through the returned array.
		return record.getEventData() == null ? new byte[0] : record.getEventData().clone();
	}

	/** The IANA enterprise number of the manufacturer, for an OEM entry. */
	public OptionalInt manufacturerId() {
		return record.getManufacturerId() == null
				? OptionalInt.empty()
				: OptionalInt.of(record.getManufacturerId());
	}

	/** The raw OEM-defined bytes of an OEM entry. */
	public byte[] oemData() {
		return record.getOemData() == null ? new byte[0] : record.getOemData().clone();
	}

	/** The raw record, for the callers that need a field this class does not expose yet. */
	public SelRecord record() {
		return record;
	}

	private boolean isSystemEvent() {
		return record.getRecordType() == SelRecordType.System;
	}

	private String describe() {
		return switch (record.getRecordType()) {
			case System -> describeEvent();
			case OemTimestamped, OemNonTimestamped -> "OEM data " + hex(record.getOemData());
			default -> "Reserved record type";
		};
	}

	private String describeEvent() {
		final var event = record.getEvent();
		if (event != ReadingType.Unknown && event != ReadingType.UnknownOEMEvent) {
			return ReadingTypeDescription.describe(event);
		}
		final var sensorType = record.getSensorType();
		final var details = String.format("event type %02Xh offset %Xh",
				record.getEventType(), record.getEventData()[0] & OFFSET_MASK);
		if (sensorType == SensorType.Oem || sensorType == SensorType.Reserved) {
			return String.format("%s sensor type %02Xh, %s",
					sensorType == SensorType.Oem ? "OEM" : "Reserved", record.getSensorTypeCode(), details);
		}
		// Only Unknown and UnknownOEMEvent reach this line.
		return (event == ReadingType.Unknown ? "Unknown " : "OEM ") + details;
	}

	/**
	 * Shared with SelEntryList so the log info timestamps follow the same rules as the entries.
	 */
	static Optional<Instant> absolute(final Date timestamp, final int utcOffsetMinutes) {
		if (timestamp == null) {
			return Optional.empty();
		}
		final var seconds = seconds(timestamp);
		// All-ones is the unspecified timestamp, not a date.
		return seconds > LAST_PRE_INIT_TIMESTAMP && seconds != UNSPECIFIED_TIMESTAMP
				? Optional.of(timestamp.toInstant().minus(utcOffsetMinutes, ChronoUnit.MINUTES))
				: Optional.empty();
	}

	/**
	 * Tells whether this entry was generated by the given sensor: the sensor number matches,
	 * and the owner of the record of the sensor is the generator of the event.
	 *
	 * @param sensor the sensor to check against
	 *
	 * @return {@code true} if the sensor generated this entry
	 */
	public boolean isFrom(final Sensor sensor) {
		Objects.requireNonNull(sensor, "sensor");
		if (!isSystemEvent() || !(sensor.record() instanceof AbstractSensorRecord owner)) {
			return false;
		}
		final int generator = record.getGeneratorId();
		// Rebuilds the generator byte from the sensor record; e.g. owner 20h on IPMB gives 40h,
		// and software ID 10h gives 21h.
		final int address = ((owner.getSensorOwnerId() & OWNER_ID_MASK) << 1)
				| (owner.getAddressType() == AddressType.SystemSoftwareId ? 1 : 0);
		return record.getSensorNumber() == sensor.number()
				&& (generator & BYTE_MASK) == address
				&& ((generator >> Byte.SIZE) & LUN_MASK) == (owner.getSensorOwnerLun() & LUN_MASK);
	}

	/** Two entries are the same when their raw records are. */
	@Override
	public boolean equals(final Object other) {
		// Compares raw bytes only, so two entries built with different UTC offsets are still
		// equal.
		return other instanceof SelEntry that && Arrays.equals(record.getRawData(), that.record.getRawData());
	}

	/** @see #equals(Object) */
	@Override
	public int hashCode() {
		return Arrays.hashCode(record.getRawData());
	}

	private static long seconds(final Date timestamp) {
		// Truncates the milliseconds toward zero.
		return timestamp.getTime() / 1000L;
	}

	/** Formats bytes as a space-separated uppercase hex string. */
	static String hex(final byte[] bytes) {
		final var builder = new StringBuilder();
		for (final byte b : bytes) {
			// The separator goes before every byte but the first; {0Ah, FFh} gives "0A FF", and no
			// bytes give "".
			builder.append(builder.isEmpty() ? "" : " ").append(String.format("%02X", b));
		}
		return builder.toString();
	}

	@Override
	public String toString() {
		final var builder = new StringBuilder("SEL entry ").append(id());
		final var time = timestamp();
		if (time.isPresent()) {
			builder.append(" at ").append(time.get());
		} else if (preInitSeconds().isPresent()) {
			builder.append(' ').append(preInitSeconds().getAsLong()).append(" s after initialization");
		}
		if (isSystemEvent()) {
			builder.append(": ").append(Sensor.typeName(record.getSensorType(), record.getSensorTypeCode()))
					.append(" sensor ").append(record.getSensorNumber()).append(", ")
					.append(description).append(" (")
					.append(record.getEventDirection().name().toLowerCase(Locale.ROOT)).append(')');
		} else {
			builder.append(": ").append(type());
			if (record.getManufacturerId() != null) {
				builder.append(" of manufacturer ").append(record.getManufacturerId());
			}
			builder.append(", ").append(description);
		}
		return builder.toString();
	}
}
