package org.brilevio.ipmi.core.coding.commands.fru.record;

import java.nio.charset.Charset;

import org.brilevio.ipmi.core.common.TypeConverter;

/**
 * Common code for the string and text decoding in FRU data
 */
public abstract class FruRecord {

	/**
	 * Extract ASCII representation of the given field with trailing and leading
	 * white space trimmed.
	 * 
	 * @param data
	 *            The byte array containing an ASCII-encoded string
	 * @param offset
	 *            The start offset of the string within the array
	 * @param length
	 *            The length of the string in the array
	 * @return string representation
	 */
	protected static String ascii(byte[] data, int offset, int length) {
		StringBuilder text = new StringBuilder();
		// No bounds check is done, so an offset plus length past the array end throws
		// ArrayIndexOutOfBoundsException.
		for (int i = offset; i < offset + length; i++) {
			// Only printable ASCII 20h to 7Eh is kept. Control bytes such as 00h padding, and
			// bytes of 80h and above (negative as signed), are dropped before trimming.
			if (data[i] >= 0x20 && data[i] < 0x7f) {
				text.append((char) data[i]);
			}
		}
		return text.toString().trim();
	}

	/**
	 * Decode a FRU field according to its type format
	 * @param typeFormat
	 *            type code of the field (0 to 3)
	 * @param data
	 *            the encoded field data
	 * @param isEnglishLanguageCode
	 *            true if the language depending code is English
	 * @return the decoded string
	 */
	protected static String decodeString(int typeFormat, byte[] data, boolean isEnglishLanguageCode) {
		switch(typeFormat) {
			case 0: { // Binary
				StringBuilder sb = new StringBuilder();
				for (int i=0; i<data.length; i++) {
					int num = TypeConverter.byteToInt(data[i]);
					// Each byte is padded to two lowercase hex digits, so 0Ah gives "0a" and two
					// bytes always give four characters.
					if (num < 16) {
						sb.append("0");
					}
					sb.append(Integer.toHexString(num));
				}
				return sb.toString();
			}
			case 1: // BCD+ Encoding
				return TypeConverter.decodeBcdPlus(data);
			case 2: // 6-bit ASCII
				return TypeConverter.decode6bitAscii(data);
			case 3: // Language Depending Code
				if(isEnglishLanguageCode) {
					// Decode 8-bit ASCII + Latin 1
					return new String(data, Charset.forName("ISO-8859-1")).trim();
				}
				else {
					// Decode Unicode Two bytes per character, 
					// with the least significant byte first
					return new String(data, Charset.forName("UTF-16LE")).trim();
				}

			// Only type codes 0 to 3 exist, so any other value is rejected.
			default: throw new IllegalArgumentException("Invalid type format");
		}
	}
}
