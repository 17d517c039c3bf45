package org.brilevio.ipmi.core.coding.commands.fru.record;

import java.util.Arrays;

/**
 * Parsed Multi Record Area record of a supported type
 */
public class RawMultiRecordInfo extends MultiRecordInfo {

	/**
	 * Record type byte
	 */
	private final int recordType;

	/**
	 * Record body
	 */
	private final byte[] data;

	/**
	 * Extract the contents of the record
	 * 
	 * @param recordType
	 *            Record type byte
	 * @param fruData
	 *            includes the contents recorded from the beginning of FRU data
	 * @param offset
	 *            is the offset from the beginning of FRU data at which the record begins
	 * @param length
	 *            is the body data length in bytes
	 * @throws IllegalArgumentException
	 *             when {@code length} is negative
	 */
	public RawMultiRecordInfo(int recordType, byte[] fruData, int offset, int length) {
		this.recordType = recordType;
		// If offset plus length runs past fruData, the copy is padded with zero bytes. A negative
		// length throws IllegalArgumentException.
		data = Arrays.copyOfRange(fruData, offset, offset + length);
	}

	public int getRecordType() {
		return recordType;
	}

	/**
	 * A copy is returned, so callers cannot alter the stored record body.
	 */
	public byte[] getData() {
		return data.clone();
	}
}
