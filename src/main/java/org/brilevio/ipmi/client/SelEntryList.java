package org.brilevio.ipmi.client;

import java.time.Instant;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;

import org.brilevio.ipmi.core.coding.commands.sel.GetSelInfoResponseData;

/**
 * A System Event Log, fully read.
 *
 * <p>An unmodifiable {@link List}, which also carries the response of the Get SEL Info
 * command, {@linkplain #info() available} as is for what this class does not expose.</p>
 */
public final class SelEntryList extends AbstractList<SelEntry> {

	private final List<SelEntry> entries;
	private final GetSelInfoResponseData info;
	private final int utcOffsetMinutes;

	SelEntryList(final List<SelEntry> entries, final GetSelInfoResponseData info, final int utcOffsetMinutes) {
		// Copied before wrapping, so later changes to the caller's list do not show here.
		this.entries = Collections.unmodifiableList(new ArrayList<>(entries));
		this.info = info;
		this.utcOffsetMinutes = utcOffsetMinutes;
	}

	/**
	 * The UTC offset of the timestamps of the SEL, in minutes, or 0 when the BMC does not
	 * record it. This is the offset used to turn every timestamp into an absolute one.
	 *
	 * @return the UTC offset, in minutes
	 */
	public int utcOffsetMinutes() {
		return utcOffsetMinutes;
	}

	@Override
	public SelEntry get(final int index) {
		return entries.get(index);
	}

	@Override
	public int size() {
		return entries.size();
	}

	/**
	 * The number of entries the BMC holds, which is not necessarily the size of this list: a
	 * SEL may be written meanwhile, and this list only holds what was read.
	 *
	 * @return the number of entries, or an empty OptionalInt
	 */
	public OptionalInt totalEntries() {
		// Null info means the BMC did not answer Get SEL Info.
		return info == null ? OptionalInt.empty() : OptionalInt.of(info.getEntriesCount());
	}

	/**
	 * The time of the last addition to the SEL.
	 *
	 * @return the time, absolute in UTC when {@link #utcOffsetMinutes()} is known, or an
	 * empty Optional
	 */
	public Optional<Instant> lastAddition() {
		// The same offset as the entries, so these times compare with entry timestamps.
		return info == null ? Optional.empty() : SelEntry.absolute(info.getAdditionTimestamp(), utcOffsetMinutes);
	}

	/**
	 * The time of the last erasure of the SEL.
	 *
	 * @return the time, absolute in UTC when {@link #utcOffsetMinutes()} is known, or an
	 * empty Optional
	 */
	public Optional<Instant> lastErase() {
		return info == null ? Optional.empty() : SelEntry.absolute(info.getEraseTimestamp(), utcOffsetMinutes);
	}

	/**
	 * The full Get SEL Info response: the raw values this class does not expose, or an empty
	 * Optional when the log does not answer the command.
	 */
	public Optional<GetSelInfoResponseData> info() {
		return Optional.ofNullable(info);
	}

	@Override
	public String toString() {
		// Example: "1 SEL entry of 5: [...]", or "3 SEL entries: [...]" without info.
		return entries.size() + " SEL entr" + (entries.size() == 1 ? "y" : "ies") + (info == null ? "" : " of " + info.getEntriesCount()) + ": " + entries;
	}
}
