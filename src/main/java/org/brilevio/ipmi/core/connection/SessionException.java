/*
 * Thrown by Connection.openSession with the IPMIException of Set Session Privilege Level as its
 * cause. The session opened up to that point stays set on the connection.
 */
package org.brilevio.ipmi.core.connection;

/**
 * A session could not be set up as requested, for example because the BMC refused its privilege
 * level (the cause is then the {@link org.brilevio.ipmi.core.coding.payload.lan.IPMIException}).
 */
public class SessionException extends Exception {

    private static final long serialVersionUID = 1L;

    public SessionException(String message, Throwable cause) {
        super(message, cause);
    }
}
