/*
 * Checked exception for Serial over LAN failures that can also carry the command and the
 * connection involved, so a handler can tell which exchange failed.
 */
package org.brilevio.ipmi.core.api.sol;

import org.brilevio.ipmi.core.api.async.ConnectionHandle;
import org.brilevio.ipmi.core.coding.commands.IpmiCommandCoder;

/**
 * A Serial over LAN payload that could not be activated or used.
 */
public class SOLException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Transient: after the exception is serialized and read back, both of these fields are null.
     */
    private final transient IpmiCommandCoder<?> command;
    private final transient ConnectionHandle connectionHandle;

    public SOLException(String message, Throwable cause) {
        // Leaves the command and the connection null.
        this(message, cause, null, null);
    }

    /**
     * @param command the command that failed, or null
     * @param connectionHandle the connection it was sent on, or null
     */
    public SOLException(String message, Throwable cause, IpmiCommandCoder<?> command, ConnectionHandle connectionHandle) {
        super(message, cause);
        this.command = command;
        this.connectionHandle = connectionHandle;
    }

    public IpmiCommandCoder<?> getCommand() {
        return command;
    }

    public ConnectionHandle getConnectionHandle() {
        return connectionHandle;
    }
}
