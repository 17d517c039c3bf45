package org.brilevio.ipmi.core.coding.commands.fru.record;

import java.util.Arrays;

/**
 * Parsed Internal Use Area record
 */
public class InternalUseInfo extends FruRecord {

	private final byte[] data;

	/**
	 * Extract the contents of the record
	 * 
	 * @param fruData
	 *            includes the contents recorded from the beginning of FRU data
	 * @param offset
	 *            is the offset from the beginning of FRU data at which the record begins
	 * @param end
	 *            is the offset from the beginning of FRU data at which the record ends
	 * @throws IllegalArgumentException
	 *             when {@code end} is less than {@code offset}
	 */
	public InternalUseInfo(byte[] fruData, int offset, int end) {
		// If end runs past fruData the copy is padded with zero bytes. An offset past the array
		// end throws.
		this.data = Arrays.copyOfRange(fruData, offset, end);
	}

	/**
	 * A copy is returned, so callers cannot change the stored bytes.
	 */
	public byte[] getData() {
		return data.clone();
	}
}
