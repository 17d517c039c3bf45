package org.brilevio.ipmi.core.coding.commands.sel;

import org.brilevio.ipmi.core.coding.commands.ResponseData;

/**
 * Represents the response data for the IPMI command to retrieve the SEL Time UTC Offset.
 * This class holds the UTC offset in minutes that is used
 * to correlate the System Event Log timestamps with the
 * Coordinated Universal Time (UTC).
 */
public class GetSelTimeUtcOffsetResponseData implements ResponseData {

	/**
	 * When set by GetSelTimeUtcOffset, this holds a sign-extended 16-bit value in -32768..32767.
	 */
	private int offsetMinutes;

	/**
	 * Returns the UTC offset in minutes.
	 *
	 * @return The UTC offset in minutes.
	 */
	public int getOffsetMinutes() {
		return offsetMinutes;
	}

	/**
	 * Sets the UTC offset in minutes.
	 *
	 * @param offsetMinutes The UTC offset in minutes.
	 */
	public void setOffsetMinutes(int offsetMinutes) {
		this.offsetMinutes = offsetMinutes;
	}

	/**
	 * The stored value is compared as is, so only exactly 2047 (bytes 0xFF, 0x07) counts as
	 * unspecified.
	 */
	public static final int UNSPECIFIED = 0x7FF; // Special value indicating unspecified offset

	/**
	 * Checks if the UTC offset is unspecified.
	 *
	 * @return true if the offset is unspecified, false otherwise.
	 */
	public boolean isUnspecified() {
		return offsetMinutes == UNSPECIFIED;
	}
}
