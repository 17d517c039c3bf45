/*
 * Wraps a non-success code from an IPMI response or a session setup message in a checked
 * exception. It keeps both the received integer and its CompletionCode, and builds the message
 * text from the code's wording followed by the code in hex.
 */
package org.brilevio.ipmi.core.coding.payload.lan;

import org.brilevio.ipmi.core.coding.payload.CompletionCode;

/**
 * An error completion code in an IPMI response, or an error status code in a session setup
 * message.
 */
public class IPMIException extends Exception {

    private static final long serialVersionUID = 1L;

    private final CompletionCode completionCode;
    private final int rawCode;

    public IPMIException(int rawCode) {
        // The message text must be built inside the super call, before the fields exist, so the
        // code is parsed here and then again for the field.
        super(describe(CompletionCode.parseInt(rawCode).getMessage(), rawCode));
        this.completionCode = CompletionCode.parseInt(rawCode);
        this.rawCode = rawCode;
    }

    public CompletionCode getCompletionCode() {
        return completionCode;
    }

    /**
     * @return the code as it was received
     */
    public int getRawCode() {
        return rawCode;
    }

    /**
     * @return the wording of the code with the code in hex, such as "Invalid command (C1h)"
     */
    public String describe() {
        return describe(completionCode.getMessage(), rawCode);
    }

    /**
     * @return the meaning followed by the code in hex
     */
    public static String describe(String meaning, int rawCode) {
        // With meaning "Invalid command" and rawCode 0xC1, %02X gives "C1" and the result is
        // "Invalid command (C1h)"; a code below 10h gets a leading zero, as in "(05h)".
        return String.format("%s (%02Xh)", meaning, rawCode);
    }
}
