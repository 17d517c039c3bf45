package org.brilevio.ipmi.client;

import java.time.Duration;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Stream;

/**
 * A request for the FRU inventories.
 * <p>
 * {@link #execute()} reports the skipped sensor records to {@link #onSkippedRecord(Consumer)} once every
 * FRU is read, {@link #stream()} as the stream is consumed.
 */
public final class FrusRequest {

	private final IpmiClient client;
	/**
	 * Null until ids() is called, which selects every device.
	 */
	private Set<Integer> ids;
	private Duration timeout;
	/**
	 * A no-op by default, so execute() and stream() need no null check.
	 */
	private Consumer<SkippedRecord> onSkippedRecord = record -> { };

	FrusRequest(IpmiClient client) {
		this.client = client;
	}

	/**
	 * Restricts the read to the given IPMI device IDs.
	 *
	 * @param deviceIds the device IDs.
	 * @return this request.
	 */
	public FrusRequest ids(int... deviceIds) {
		Objects.requireNonNull(deviceIds, "deviceIds");
		// Replaces any earlier selection; duplicates collapse, and an empty array gives an empty
		// set, not null.
		this.ids = new HashSet<>();
		for (int id : deviceIds) {
			this.ids.add(id);
		}
		return this;
	}

	/**
	 * Registers the callback notified of the skipped sensor records.
	 *
	 * @param consumer the callback.
	 * @return this request.
	 */
	public FrusRequest onSkippedRecord(Consumer<SkippedRecord> consumer) {
		this.onSkippedRecord = Objects.requireNonNull(consumer, "consumer");
		return this;
	}

	/**
	 * Sets the timeout of the request.
	 *
	 * @param deadline the timeout.
	 * @return this request.
	 */
	public FrusRequest timeout(Duration deadline) {
		this.timeout = IpmiClient.checkTimeout(deadline, "timeout");
		return this;
	}

	/**
	 * Runs the request.
	 *
	 * @return the FRU inventories.
	 */
	public FruList execute() {
		FruList frus = client.readFrus(ids, timeout);
		// Called in list order, only after every FRU has been read.
		frus.skippedRecords().forEach(onSkippedRecord);
		return frus;
	}

	/**
	 * Runs the request as a lazy stream: the FRUs are read as the stream is consumed.
	 *
	 * @return the stream of FRUs.
	 */
	public Stream<Fru> stream() {
		return client.streamFrus(ids, timeout, onSkippedRecord);
	}
}
