/*
 * Carries only a message, built in Connection.exchange, that names the BMC address and the number
 * of tries made.
 */
package org.brilevio.ipmi.core.connection;

/**
 * No reply came from the BMC after all the tries.
 */
public class ConnectionException extends Exception {

    private static final long serialVersionUID = 1L;

    public ConnectionException(String message) {
        super(message);
    }
}
