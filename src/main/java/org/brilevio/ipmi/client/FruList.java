package org.brilevio.ipmi.client;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Every FRU of a BMC, in order, together with the SDR records that were skipped.
 */
public final class FruList extends AbstractList<Fru> {

	private final List<Fru> frus;
	private final List<SkippedRecord> skippedRecords;

	FruList(List<Fru> frus, List<SkippedRecord> skippedRecords) {
		// Both lists are copied and wrapped, so the FruList never changes after construction.
		// AbstractList makes add and set throw UnsupportedOperationException.
		this.frus = Collections.unmodifiableList(new ArrayList<>(frus));
		this.skippedRecords = Collections.unmodifiableList(new ArrayList<>(skippedRecords));
	}

	@Override
	public Fru get(int index) {
		return frus.get(index);
	}

	@Override
	public int size() {
		return frus.size();
	}

	/** @return the SDR records that were skipped, never <code>null</code> */
	public List<SkippedRecord> skippedRecords() {
		return skippedRecords;
	}

	@Override
	public String toString() {
		// The skipped count is shown only when some record was skipped, as in "2 FRU(s), 1 SDR
		// record(s) skipped: ...".
		return frus.size() + " FRU(s)" +
				(skippedRecords.isEmpty() ? "" : ", " + skippedRecords.size() + " SDR record(s) skipped") +
				": " + frus;
	}
}
