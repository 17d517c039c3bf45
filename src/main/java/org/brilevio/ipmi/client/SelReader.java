package org.brilevio.ipmi.client;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.brilevio.ipmi.core.coding.commands.sel.GetSelEntry;
import org.brilevio.ipmi.core.coding.commands.sel.GetSelEntryResponseData;
import org.brilevio.ipmi.core.coding.commands.sel.GetSelInfo;
import org.brilevio.ipmi.core.coding.commands.sel.GetSelInfoResponseData;
import org.brilevio.ipmi.core.coding.commands.sel.GetSelTimeUtcOffset;
import org.brilevio.ipmi.core.coding.commands.sel.ReserveSel;
import org.brilevio.ipmi.core.coding.payload.CompletionCode;

/**
 * Reads a System Event Log entry by entry thanks to the reserve/get walk.
 *
 * <p>When the reservation is canceled along the way, it is renewed. A log which is erased or
 * loses an entry while it is read is detected by comparing the anchor entry and the erase
 * timestamps before and after the walk.</p>
 */
final class SelReader {

	/** The ID which starts the walk. */
	static final int FIRST_RECORD_ID = 0x0000;

	/** The ID which ends the walk. */
	static final int LAST_RECORD_ID = 0xFFFF;

	/** The raw completion code of a SEL command while the log is being erased. */
	static final int SEL_ERASE_IN_PROGRESS = 0x81;

	/**
	 * 20 waits of 500 ms bound the wait for an erasure to 10 s.
	 */
	private static final long ERASE_WAIT_MS = 500L;

	private static final int ERASE_WAITS = 20;

	private static final long MS_PER_SECOND = 1000L;

	/**
	 * Not final: next() swaps in the session of the current request.
	 */
	private Exchange exchange;

	private int reservationId;
	private int utcOffsetMinutes;
	private SelEntry anchor;
	private GetSelInfoResponseData before;
	private GetSelInfoResponseData after;

	/**
	 * Starts at the end marker, so a reader that locate() leaves alone is already exhausted.
	 */
	private int next = LAST_RECORD_ID;
	private final Set<Integer> read = new HashSet<>();
	/**
	 * The ID of the last entry returned, or of the anchor; -1 when there is none. Used to name the
	 * culprit of a loop.
	 */
	private int previous;
	private boolean finished;
	private boolean changed;

	private SelReader(Exchange exchange) {
		this.exchange = exchange;
	}

	/**
	 * Reads the whole log at once.
	 *
	 * @param host the host, for the message of a log which changed twice while it was read
	 *
	 * @return the log
	 *
	 * @throws IpmiClientException if the log changed twice while it was read
	 */
	static SelEntryList read(final Exchange exchange, final String host, final int since, final SelEntry sinceEntry) {
		final var reader = open(exchange, since, sinceEntry);
		var entries = reader.all();
		// A change gets one full re-read from the beginning; a second change in a row fails.
		if (reader.changed) {
			// The log changed while it was read: read it again from the beginning.
			reader.restart();
			entries = reader.all();
			if (reader.changed) {
				throw new IpmiClientException("The System Event Log of " + host + " changed twice while it was read: it was erased, or an entry named as the next one is not there any more");
			}
		}
		return new SelEntryList(entries, reader.after, reader.utcOffsetMinutes);
	}

	/**
	 * Starts a walk, which answers the log entry by entry through {@code next}.
	 *
	 * @param since the ID of the anchor of a continuation, used when {@code sinceEntry} is {@code null}
	 * @param sinceEntry the anchor entry, or {@code null}
	 *
	 * @return the reader
	 */
	static SelReader open(final Exchange exchange, final int since, final SelEntry sinceEntry) {
		final var reader = new SelReader(exchange);
		// Read before the walk, so every entry of this read shares one offset.
		reader.utcOffsetMinutes = reader.utcOffset();
		reader.before = reader.info();
		reader.locate(since, sinceEntry);
		return reader;
	}

	/** Reads the log again from the beginning, as after an erasure. */
	private void restart() {
		// The status taken at the end of the first pass becomes the baseline for the erase check
		// of the second.
		before = after;
		after = null;
		anchor = null;
		read.clear();
		finished = false;
		changed = false;
		// -1 drops the anchor: the re-read starts at the first entry.
		locate(-1, null);
	}

	/**
	 * Places the walk after the anchor, or at the very beginning. An anchor which is not there
	 * any more, or not the same, is not inferred: the log is read from the beginning instead.
	 */
	private void locate(final int since, final SelEntry sinceEntry) {
		// The anchor entry's ID takes precedence over the plain ID.
		previous = sinceEntry != null ? sinceEntry.id() : since;
		// An empty log keeps next at the end marker; the guards still run on the first next().
		if (before != null && before.getEntriesCount() == 0) {
			// An empty log: the walk stays at its end.
			return;
		}
		next = FIRST_RECORD_ID;
		if (previous >= 0) {
			final var entry = entry(previous);
			// The raw bytes must match too, so a reused ID with other content is not taken as the
			// anchor and the log is read from the start.
			if (entry != null && entry.getSelRecord().getRecordId() == previous && (sinceEntry == null || sinceEntry.equals(new SelEntry(entry.getSelRecord())))) {
				// The walk resumes after the anchor; the anchor itself is not returned again.
				next = entry.getNextRecordId();
				anchor = new SelEntry(entry.getSelRecord());
			}
		}
	}

	/** @return {@code true} when the end of the log was reached */
	boolean exhausted() {
		return next == LAST_RECORD_ID;
	}

	/** @return {@code true} when the log changed while it was read */
	boolean changed() {
		return changed;
	}

	/** The rest of the walk, as one list. */
	private List<SelEntry> all() {
		final List<SelEntry> entries = new ArrayList<>();
		for (var entry = next(exchange); entry != null; entry = next(exchange)) {
			entries.add(entry);
		}
		return entries;
	}

	/**
	 * Reads the next entry of the walk, and sends the guarding requests when the walk reaches
	 * its end.
	 *
	 * @param exchange the session of the current request
	 *
	 * @return the entry, or {@code null} when there is none left
	 */
	SelEntry next(final Exchange exchange) {
		this.exchange = exchange;
		if (next == LAST_RECORD_ID) {
			if (!finished) {
				finish();
			}
			return null;
		}
		final var response = entry(next);
		if (response == null) {
			// An entry named as the next one is missing: the log changed while it was read,
			// unless the very first read finds an empty log.
			changed = next != FIRST_RECORD_ID;
			next = LAST_RECORD_ID;
			finish();
			return null;
		}
		final var entry = new SelEntry(response.getSelRecord(), utcOffsetMinutes);
		// 0000h and FFFFh are the first and last markers of the walk, so no real entry may carry
		// them.
		if (entry.id() <= 0 || entry.id() >= LAST_RECORD_ID) {
			throw new IpmiClientException("The System Event Log answered an entry whose record ID is " + String.format("%04Xh", entry.id()));
		}
		// Asking for ID 0 returns the first entry under its real ID, so only then may the IDs
		// differ.
		if (next != FIRST_RECORD_ID && entry.id() != next) {
			throw new IpmiClientException("The System Event Log answered entry " + String.format("%04Xh", entry.id()) + " when asked for entry " + String.format("%04Xh", next));
		}
		final int following = response.getNextRecordId();
		// A record which names itself as next would be walked forever.
		final boolean selfLooping = following == entry.id();
		if (read.contains(entry.id()) || selfLooping) {
			throw new IpmiClientException("The System Event Log loops: entry "
					+ String.format("%04Xh", selfLooping
						? entry.id()
						: previous)
					+ " names entry " + String.format("%04Xh", entry.id()) + " as the next one, which was read already");
		}
		if (anchor == null) {
			anchor = entry;
		}
		// Guards run before the last entry is returned; the following next() sees finished and
		// only returns null.
		if (following == LAST_RECORD_ID) {
			// The last entry: run the guards now.
			finish();
		}
		// Checked before the entry is marked read, so an interrupt leaves it unrecorded.
		IpmiClient.failIfInterrupted("SEL entry " + entry.id());
		read.add(entry.id());
		this.previous = entry.id();
		next = following;
		return entry;
	}

	/** The requests which guard the walk against a log erased while it is read. */
	private void finish() {
		finished = true;
		// Once set, changed stays set until restart().
		changed = changed || anchorChanged();
		after = info();
		// Without both readings an erasure cannot be told, which counts as no change.
		changed |= erased(before, after);
	}

	/** @return {@code true} when the log was erased between two readings */
	private static boolean erased(final GetSelInfoResponseData before, final GetSelInfoResponseData after) {
		return before != null && after != null && !Objects.equals(before.getEraseTimestamp(), after.getEraseTimestamp());
	}

	/** @return {@code true} when the anchor of the walk is not there any more */
	private boolean anchorChanged() {
		if (anchor == null) {
			return false;
		}
		final var response = entry(anchor.id());
		return response == null || !anchor.equals(new SelEntry(response.getSelRecord()));
	}

	/** @return the status of the log, or {@code null} when it does not answer the command */
	private GetSelInfoResponseData info() {
		// Loops until the BMC answers or waitForErase throws after 20 waits.
		for (int waits = 0;;) {
			try {
				return exchange.send(new GetSelInfo());
			} catch (final IpmiCompletionCodeException e) {
				if (e.completionCode() == CompletionCode.InvalidCommand || e.completionCode() == CompletionCode.CommandNotSupported) {
					return null;
				}
				// 81h is command-specific, so it is matched on the raw code.
				if (e.rawCompletionCode() != SEL_ERASE_IN_PROGRESS) {
					throw e;
				}
				waits = waitForErase(waits, e);
			}
		}
	}

	private static int waitForErase(int waits, IpmiCompletionCodeException e) {
		if (waits >= ERASE_WAITS) {
			// 500 ms times 20 waits gives 10 s in the message.
			throw new IpmiClientException("The System Event Log is still being erased after " + ERASE_WAIT_MS * ERASE_WAITS / MS_PER_SECOND + " s", e);
		}
		pause();
		return waits + 1;
	}

	/**
	 * @return the UTC offset of the timestamps of the SEL, in minutes, or 0 when the BMC does
	 * not record it
	 */
	private int utcOffset() {
		try {
			final var response = exchange.send(new GetSelTimeUtcOffset());
			// An unspecified offset counts as 0, like a BMC without the command.
			return response.isUnspecified() ? 0 : response.getOffsetMinutes();
		} catch (final IpmiCompletionCodeException e) {
			if (e.completionCode() == CompletionCode.InvalidCommand || e.completionCode() == CompletionCode.CommandNotSupported) {
				return 0;
			}
			throw e;
		}
	}

	/** @return the entry of the log, or {@code null} when the BMC has no such entry */
	private GetSelEntryResponseData entry(final int recordId) {
		// At most one renewal per call: a second cancel in the same call propagates.
		boolean reservationCanceled = false;
		for (int waits = 0;;) {
			try {
				return exchange.send(new GetSelEntry(reservationId, recordId));
			} catch (final IpmiCompletionCodeException e) {
				if (e.completionCode() == CompletionCode.DataNotPresent) {
					return null;
				}
				if (e.rawCompletionCode() == SEL_ERASE_IN_PROGRESS) {
					waits = waitForErase(waits, e);
					// Waiting for an erasure does not use up the renewal.
					continue;
				}
				// Someone else can cancel the reservation: reserve again, once.
				if (e.completionCode() != CompletionCode.ReservationCanceled || reservationCanceled) {
					throw e;
				}
				reservationCanceled = true;
				reservationId = exchange.send(new ReserveSel()).getReservationId();
			}
		}
	}

	private static void pause() {
		try {
			Thread.sleep(ERASE_WAIT_MS);
		} catch (final InterruptedException e) {
			// Restores the interrupt flag for the caller before failing.
			Thread.currentThread().interrupt();
			throw new IpmiClientException("Interrupted while waiting for the end of a Clear SEL", e);
		}
	}
}
