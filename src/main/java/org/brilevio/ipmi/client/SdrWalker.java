package org.brilevio.ipmi.client;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.brilevio.ipmi.core.coding.commands.sdr.GetDeviceSdr;
import org.brilevio.ipmi.core.coding.commands.sdr.GetDeviceSdrInfo;
import org.brilevio.ipmi.core.coding.commands.sdr.GetDeviceSdrInfoResponseData;
import org.brilevio.ipmi.core.coding.commands.sdr.GetSdr;
import org.brilevio.ipmi.core.coding.commands.sdr.GetSdrRepositoryInfoResponseData;
import org.brilevio.ipmi.core.coding.commands.sdr.GetSdrResponseData;
import org.brilevio.ipmi.core.coding.commands.sdr.ReserveDeviceSdrRepository;
import org.brilevio.ipmi.core.coding.commands.sdr.ReserveSdrRepository;
import org.brilevio.ipmi.core.coding.commands.sdr.record.SensorRecord;
import org.brilevio.ipmi.core.coding.payload.CompletionCode;
import org.brilevio.ipmi.core.common.TypeConverter;

/**
 * Walks the SDR repository record by record with the get–reserve protocol. Two concerns are
 * isolated here, away from the other commands:
 *
 * <ul>
 *   <li><b>chunked reads</b>: a record which the BMC answers truncated, or refuses with the
 *       completion code "cannot respond" or "unspecified error", is read in chunks before the
 *       walk moves on; a record which cannot be read or decoded is skipped;</li>
 *   <li><b>tolerance and safeguards</b>: a canceled reservation is renewed and the record
 *       being read is asked again; a "next record ID" naming a record read already ends the
 *       walk.</li>
 * </ul>
 */
final class SdrWalker {

	/** The ID which ends the repository walk. */
	static final int LAST_RECORD_ID = 0xFFFF;

	/** The first read of a record, small enough for a BMC to answer fully. */
	private static final int INITIAL_CHUNK_SIZE = 8;

	/** The following chunk reads ask for the smallest of this and what remains. */
	private static final int CHUNK_SIZE = 16;

	/** The length value which asks for the whole record. */
	private static final int WHOLE_RECORD = 0xFF;

	/** The size of a sensor record's header, whose last byte is the length of the rest. */
	private static final int HEADER_SIZE = 5;

	private final Exchange exchange;
	private final boolean device;
	private final boolean mayBeEmpty;
	private final List<SensorRecord> records = new ArrayList<>();
	private final List<SkippedRecord> skipped = new ArrayList<>();
	/**
	 * Holds every record ID asked for, plus the real ID of the first record, so a "next record ID"
	 * pointing back at any of them ends the walk.
	 */
	private final Set<Integer> readIds = new HashSet<>();
	/**
	 * The type byte of the record read last, or -1 when unknown; only used to label a skipped
	 * record.
	 */
	private int lastRecordType = -1;
	private int nextRecordId;

	private int reservationId;
	/**
	 * Starts at -1 so the first "reservation canceled" always renews. Afterwards a renewal happens
	 * only while the BMC hands out a new ID; a repeated ID makes the next cancel propagate.
	 */
	private int lastReservationId = -1;

	private SdrWalker(Exchange exchange, boolean device, boolean mayBeEmpty) {
		this.exchange = exchange;
		this.device = device;
		this.mayBeEmpty = mayBeEmpty;
	}

	/**
	 * Walks the system repository.
	 *
	 * @param info the info of the repository, or {@code null} if the BMC does not know it
	 *
	 * @return the repository
	 */
	static SdrRepository walk(final Exchange exchange, final GetSdrRepositoryInfoResponseData info) {
		// Without repository info, a "data not present" on the first record is the only sign of an
		// empty repository.
		final var walker = new SdrWalker(exchange, false, info == null);
		// A count of 0 sends no Get SDR at all.
		if (info == null || info.getRecordCount() > 0) {
			walker.walk();
		}
		return new SdrRepository(walker.records, walker.skipped, info);
	}

	/**
	 * Walks the device repository.
	 *
	 * @return the repository
	 */
	static SdrRepository walkDevice(final Exchange exchange) {
		GetDeviceSdrInfoResponseData info;
		try {
			info = exchange.send(new GetDeviceSdrInfo(true));
		} catch (IpmiTimeoutException | IpmiConnectionException e) {
			throw e;
		} catch (final IpmiClientException e) {
			info = null;
		}
		// A dynamically populated repository can be empty even when its info says otherwise.
		final var walker = new SdrWalker(exchange, true, info == null || info.isDynamicPopulation());
		if (info == null || info.getCount() > 0) {
			walker.walk();
		}
		return new SdrRepository(walker.records, walker.skipped, null);
	}

	/** Walks from the first record to the last one. */
	private void walk() {
		while (nextRecordId < LAST_RECORD_ID) {
			try {
				// Captured before read(), which moves nextRecordId on success, so a skipped record
				// is labelled with its own ID.
				final int recordId = nextRecordId;
				final var record = read();
				if (record != null) {
					records.add(record);
				}
				// 0xFFFF is the end marker, so it never counts as a loop.
				if (nextRecordId < LAST_RECORD_ID && readIds.contains(nextRecordId)) {
					// A loop: this BMC is defective, stop on a partial repository.
					skipped.add(new SkippedRecord(recordId, lastRecordType,
							String.format("Names record %04Xh as the next one, which was read already: the walk ends there",
									nextRecordId)));
					return;
				}
			} catch (final IpmiCompletionCodeException e) {
				// ID 0 asks for the first record, so this is only accepted before anything was
				// read.
				if (mayBeEmpty && nextRecordId == 0 && e.completionCode() == CompletionCode.DataNotPresent) {
					// Nothing there: a valid, empty repository.
					return;
				}
				if (lastReservationId != reservationId && e.completionCode() == CompletionCode.ReservationCanceled) {
					// Someone else canceled the reservation: reserve again and retry the record.
					lastReservationId = reservationId;
					// Retries the same record: nextRecordId moves only after a successful read, so
					// the loop re-reads it with the new reservation.
					reservationId = exchange.send(
							device ? new ReserveDeviceSdrRepository() : new ReserveSdrRepository()).getReservationId();
				} else {
					throw e;
				}
			}
		}
	}

	/**
	 * Reads and decodes the record whose ID is {@link #nextRecordId}.
	 *
	 * @return the record
	 */
	private SensorRecord read() {
		final int recordId = nextRecordId;

		// First try the whole record in one request.
		GetSdrResponseData response;
		try {
			// A length of 0xFF asks the BMC for everything from the offset to the end of the
			// record.
			response = exchange.send(getSdr(recordId, 0, WHOLE_RECORD));
		} catch (final IpmiCompletionCodeException e) {
			if (e.completionCode() != CompletionCode.CannotRespond
					&& e.completionCode() != CompletionCode.CannotReturnRequestedBytes
					&& e.completionCode() != CompletionCode.UnspecifiedError) {
				throw e;
			}
			// The BMC cannot send a record of that size in one piece.
			return readInChunks(recordId);
		}
		// Remembered before the truncation check, so the ID counts as read even if the chunked
		// read later skips it.
		remember(recordId, response.getSensorRecordData());
		// The chunked read starts again from offset 0, not from where this response stopped.
		if (isTruncated(response.getSensorRecordData())) {
			return readInChunks(recordId);
		}
		nextRecordId = response.getNextRecordId();
		return decode(recordId, response.getSensorRecordData());
	}

	/**
	 * Reads a record in chunks, for the BMCs which cap their responses.
	 *
	 * @param recordId the record ID
	 *
	 * @return the record, or {@code null} if it cannot be read
	 */
	private SensorRecord readInChunks(final int recordId) {
		final var first = exchange.send(getSdr(recordId, 0, INITIAL_CHUNK_SIZE));
		final var header = first.getSensorRecordData();
		remember(recordId, header);
		// Under 5 bytes the record length is unknown: the record is skipped but the walk still
		// advances.
		if (header == null || header.length < HEADER_SIZE) {
			nextRecordId = first.getNextRecordId();
			skipped.add(new SkippedRecord(recordId, -1,
					"The BMC returned " + (header == null ? 0 : header.length) + " byte(s) instead of the "
							+ HEADER_SIZE + "-byte header"));
			return null;
		}
		// Example: a length byte of 2Bh (43) gives a 48-byte record.
		final int length = HEADER_SIZE + TypeConverter.byteToInt(header[4]);
		final var data = new byte[length];
		// The first 8-byte chunk may be longer than a very short record, hence the min.
		int filled = Math.min(header.length, length);
		System.arraycopy(header, 0, data, 0, filled);
		while (filled < length) {
			// Example: 48 bytes with 8 already read gives requests of 16, 16 and 8 at offsets 8,
			// 24 and 40.
			final int requested = Math.min(CHUNK_SIZE, length - filled);
			final var chunk = exchange.send(getSdr(recordId, filled, requested)).getSensorRecordData();
			// Extra bytes beyond the request are ignored. An empty chunk skips the record, which
			// would otherwise loop forever on the same offset.
			final int returned = chunk == null ? 0 : Math.min(requested, chunk.length);
			if (returned == 0) {
				nextRecordId = first.getNextRecordId();
				skipped.add(new SkippedRecord(recordId, TypeConverter.byteToInt(header[3]),
						"The BMC returned no data at offset " + filled + " of " + length));
				return null;
			}
			System.arraycopy(chunk, 0, data, filled, returned);
			filled += returned;
		}
		// The next ID comes from the first response; chunk responses are not consulted for it.
		nextRecordId = first.getNextRecordId();
		return decode(recordId, data);
	}

	/** Remembers a record which was read, be its data usable or not. */
	private void remember(final int recordId, final byte[] data) {
		readIds.add(recordId);
		if (recordId == 0 && data != null && data.length >= 2) {
			// Asking for ID 0 returns the first record under its real ID, in bytes 0-1
			// little-endian; e.g. 34h 12h gives 1234h.
			readIds.add(TypeConverter.byteToInt(data[0]) | (TypeConverter.byteToInt(data[1]) << 8));
		}
		// Byte 3 of the header is the record type.
		lastRecordType = data == null || data.length <= 3 ? -1 : TypeConverter.byteToInt(data[3]);
	}

	/** The Get SDR command which fits the repository of the walk. */
	private GetSdr getSdr(final int recordId, final int offset, final int length) {
		return device ? new GetDeviceSdr(reservationId, recordId, offset, length)
				: new GetSdr(reservationId, recordId, offset, length);
	}

	/** Decodes a record the BMC returned, without letting one bad record break the walk. */
	private SensorRecord decode(final int recordId, final byte[] data) {
		try {
			return SensorRecord.populateSensorRecord(data);
		} catch (final RuntimeException e) {
			// Data reaching here came through read() or readInChunks(), so it is never null.
			skipped.add(new SkippedRecord(recordId, data.length > 3 ? TypeConverter.byteToInt(data[3]) : -1,
					"Cannot decode the record: " + e.getMessage()));
			return null;
		}
	}

	/** Tells whether a record the BMC returned is less than it announces in its 5th byte. */
	static boolean isTruncated(final byte[] data) {
		// The short-circuit keeps data[4] from being read on fewer than 5 bytes; byteToInt turns
		// the signed byte into 0-255.
		return data == null || data.length < HEADER_SIZE || data.length < HEADER_SIZE + TypeConverter.byteToInt(data[4]);
	}
}
