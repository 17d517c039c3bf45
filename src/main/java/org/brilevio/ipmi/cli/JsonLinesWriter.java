package org.brilevio.ipmi.cli;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * Writes one JSON object per line, with the escaping the format requires.
 */
final class JsonLinesWriter {

	private static final int CONTROL_CHARACTERS = 0x20;

	private JsonLinesWriter() {
		// Utility holder, not instantiable
	}

	/**
	 * Writes a single object as one JSON line, then flushes.
	 *
	 * @param object object to encode, whose values are <code>Map</code>s, <code>List</code>s, boxed
	 *               primitives, <code>String</code>s or <code>null</code>
	 * @param output declared output stream
	 */
	static void write(Map<String, ?> object, PrintStream output) {
		StringBuilder json = new StringBuilder();
		writeValue(object, json);
		// Newlines inside strings are escaped by writeString, so this separator is the only line
		// break and each object stays on one line.
		json.append(System.lineSeparator());
		// Written as bytes so the UTF-8 output never depends on the charset of the declared stream
		var utf8 = json.toString().getBytes(StandardCharsets.UTF_8);
		output.write(utf8, 0, utf8.length);
		output.flush();
	}

	private static void writeValue(Object value, StringBuilder json) {
		if (value == null) {
			json.append("null");
		} else if (value instanceof Number || value instanceof Boolean) {
			// The Java form of these values is JSON-compatible as is
			json.append(value);
		} else if (value instanceof Map) {
			json.append('{');
			var first = true;
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				// A separator goes before every entry except the first, so an empty map gives {}.
				json.append(first ? "" : ",");
				// Keys that are not strings are written as their String.valueOf text, so a null
				// key becomes the string "null".
				writeString(String.valueOf(entry.getKey()), json);
				json.append(':');
				writeValue(entry.getValue(), json);
				first = false;
			}
			json.append('}');
		} else if (value instanceof List) {
			json.append('[');
			var first = true;
			for (Object element : (List<?>) value) {
				json.append(first ? "" : ",");
				writeValue(element, json);
				first = false;
			}
			json.append(']');
		} else {
			// Anything that is not null, a number, a boolean, a map or a list is written as its
			// quoted String.valueOf text.
			writeString(String.valueOf(value), json);
		}
	}

	private static void writeString(String value, StringBuilder json) {
		json.append('"');
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				case '"':
					json.append("\\\"");
					break;
				case '\\':
					json.append("\\\\");
					break;
				case '\b':
					json.append("\\b");
					break;
				case '\f':
					json.append("\\f");
					break;
				case '\n':
					json.append("\\n");
					break;
				case '\r':
					json.append("\\r");
					break;
				case '\t':
					json.append("\\t");
					break;
				default:
					if (c < CONTROL_CHARACTERS) {
						json.append(String.format("\\u%04x", (int) c));
					} else {
						json.append(c);
					}
					break;
			}
		}
		json.append('"');
	}
}
