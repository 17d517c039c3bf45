/*
 * Builds a sensor read on an IpmiClient step by step. names, timeout and the skipped-record
 * callback may be set in any order, and each call overwrites the field it sets. execute reads
 * every selected sensor at once and then replays the skipped records to the callback. stream
 * passes the callback to the client, which calls it while the stream is consumed.
 */
package org.brilevio.ipmi.client;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.brilevio.ipmi.core.coding.commands.sdr.record.AbstractSensorRecord;

/**
 * A request for the sensor readings.
 * <p>
 * {@link #execute()} reports the skipped sensor records to {@link #onSkippedRecord(Consumer)} once every
 * sensor is read, {@link #stream()} before the first sensor.
 */
public final class SensorsRequest {

	private final IpmiClient client;
	/**
	 * Selects every sensor until names() is called.
	 */
	private BiPredicate<AbstractSensorRecord, String> selection = (record, name) -> true;
	private Duration timeout;
	private Consumer<SkippedRecord> onSkippedRecord = record -> { };

	SensorsRequest(IpmiClient client) {
		this.client = client;
	}

	/**
	 * Restricts the read to the sensors with the given names, as {@link Sensor} names each instance.
	 *
	 * @param sensorNames the names.
	 * @return this request.
	 */
	public SensorsRequest names(String... sensorNames) {
		// Duplicates collapse, and an empty array selects nothing.
		Set<String> names = new HashSet<>(Arrays.asList(Objects.requireNonNull(sensorNames, "sensorNames")));
		// The lambda keeps its own set, so a second names call replaces the selection rather than
		// widening it; the record argument is ignored.
		this.selection = (record, name) -> names.contains(name);
		return this;
	}

	/**
	 * Registers the callback notified of the skipped sensor records.
	 *
	 * @param consumer the callback.
	 * @return this request.
	 */
	public SensorsRequest onSkippedRecord(Consumer<SkippedRecord> consumer) {
		this.onSkippedRecord = Objects.requireNonNull(consumer, "consumer");
		return this;
	}

	/**
	 * Sets the timeout of the request.
	 *
	 * @param deadline the timeout.
	 * @return this request.
	 */
	public SensorsRequest timeout(Duration deadline) {
		// timeout stays null until this is called, and execute and stream pass on whatever value
		// it holds.
		this.timeout = IpmiClient.checkTimeout(deadline, "timeout");
		return this;
	}

	/**
	 * Runs the request.
	 *
	 * @return the sensors.
	 */
	public SensorList execute() {
		SensorList sensors = client.readSensors(selection, timeout);
		// Callbacks run on the calling thread in list order, after the whole read; an exception
		// from the callback leaves execute, and the sensors are not returned.
		sensors.skippedRecords().forEach(onSkippedRecord);
		return sensors;
	}

	/**
	 * Runs the request as a lazy stream: each sensor is read as the stream is consumed.
	 *
	 * @return the stream of sensors.
	 */
	public Stream<Sensor> stream() {
		return client.streamSensors(selection, timeout, onSkippedRecord);
	}
}
