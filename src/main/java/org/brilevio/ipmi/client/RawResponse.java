package org.brilevio.ipmi.client;

import org.brilevio.ipmi.core.coding.commands.ResponseData;
import org.brilevio.ipmi.core.coding.payload.CompletionCode;

/**
 * A raw IPMI response.
 * <p>
 * The {@linkplain #completionCode() completion code} is returned with the data it
 * accompanies, whatever its value.
 */
public final class RawResponse implements ResponseData {

	private final CompletionCode completionCode;
	private final int rawCompletionCode;
	private final byte[] data;

	RawResponse(CompletionCode completionCode, int rawCompletionCode, byte[] data) {
		this.completionCode = completionCode;
		this.rawCompletionCode = rawCompletionCode;
		// A null array becomes empty; the clone keeps later changes to the caller's array from
		// reaching this response.
		this.data = data == null ? new byte[0] : data.clone();
	}

	/**
	 * @return the decoded completion code: see {@link #rawCompletionCode()} for the number as the
	 * responder sent it.
	 */
	public CompletionCode completionCode() {
		return completionCode;
	}

	/**
	 * @return the completion code as sent.
	 */
	public int rawCompletionCode() {
		return rawCompletionCode;
	}

	/**
	 * @return a copy of the data that follows the completion code: may be empty, never {@code null}.
	 */
	public byte[] data() {
		// A copy on every call, so callers cannot alter the stored bytes.
		return data.clone();
	}

	@Override
	public String toString() {
		// For example a raw code of C1h with no data gives "completion code C1h".
		return String.format("completion code %02Xh", rawCompletionCode)
				+ (data.length == 0 ? "" : ", data " + SelEntry.hex(data));
	}
}
