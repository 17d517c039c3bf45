/*
 * Holds a fixed snapshot of one repository walk: the sensor records read, the records skipped, and
 * the repository info current at that time. A caller later passes fresh info to isCurrent to
 * decide whether the snapshot can be reused or the walk must be repeated.
 */
package org.brilevio.ipmi.client;

import java.util.List;
import java.util.Objects;

import org.brilevio.ipmi.core.coding.commands.sdr.GetSdrRepositoryInfoResponseData;
import org.brilevio.ipmi.core.coding.commands.sdr.record.SensorRecord;

/**
 * The records of a walk of the Sensor Data Repository, with the repository info they were read under.
 */
final class SdrRepository {

	private final List<SensorRecord> records;
	private final List<SkippedRecord> skipped;
	/**
	 * Null for device SDRs, which have no repository info.
	 */
	private final GetSdrRepositoryInfoResponseData info;

	SdrRepository(List<SensorRecord> records, List<SkippedRecord> skipped, GetSdrRepositoryInfoResponseData info) {
		// List.copyOf takes a fixed copy, so later changes to the caller's lists never reach this
		// object; it throws on a null list or a null element.
		this.records = List.copyOf(records);
		this.skipped = List.copyOf(skipped);
		this.info = info;
	}

	List<SensorRecord> records() {
		return records;
	}

	List<SkippedRecord> skippedRecords() {
		return skipped;
	}

	/**
	 * @return true when the repository still has the record count and the addition and erase times
	 *         it was walked under; false when either info is missing
	 */
	boolean isCurrent(GetSdrRepositoryInfoResponseData current) {
		return info != null && current != null
				&& info.getRecordCount() == current.getRecordCount()
				&& Objects.equals(info.getAdditionTimestamp(), current.getAdditionTimestamp())
				&& Objects.equals(info.getEraseTimestamp(), current.getEraseTimestamp());
	}
}
