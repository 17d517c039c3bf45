/*
 * Holds the state of one open RMCP+ session and turns payloads into datagrams and back with it.
 * Connection builds it once RAKP 4 is checked, then calls encode for each outbound message and
 * decode for each received datagram; both pass the suite and the two keys to Ipmi20Message.
 * Outbound messages carry the BMC's session ID, while inbound ones are matched against the
 * console's own ID.
 */
package org.brilevio.ipmi.core.connection;

import java.security.GeneralSecurityException;
import java.util.concurrent.atomic.AtomicInteger;

import org.brilevio.ipmi.core.api.async.ConnectionHandle;
import org.brilevio.ipmi.core.coding.payload.IpmiPayload;
import org.brilevio.ipmi.core.coding.protocol.Ipmi20Message;
import org.brilevio.ipmi.core.coding.protocol.PayloadType;
import org.brilevio.ipmi.core.coding.security.CipherSuite;

/**
 * An RMCP+ session: both session IDs, the cipher suite and its keys, and the outbound session
 * sequence number.
 */
public class Session {

    private final ConnectionHandle connection;
    private final int consoleSessionId;
    private final int managedSystemSessionId;
    private final CipherSuite suite;
    /**
     * The user key or K1, as chosen by Connection.openSession; k2 is handed to the message coding
     * alongside it.
     */
    private final byte[] integrityKey;
    private final byte[] k2;
    /**
     * Starts at 0, so the first message carries 1. It is atomic because an exchange and
     * sendPayload can encode at the same time.
     */
    private final AtomicInteger sequenceNumber = new AtomicInteger();

    Session(ConnectionHandle connection, int consoleSessionId, int managedSystemSessionId, CipherSuite suite,
            byte[] integrityKey, byte[] k2) {
        this.connection = connection;
        this.consoleSessionId = consoleSessionId;
        this.managedSystemSessionId = managedSystemSessionId;
        this.suite = suite;
        this.integrityKey = integrityKey;
        this.k2 = k2;
    }

    /**
     * @return the connection of the session
     */
    public ConnectionHandle getConnectionHandle() {
        return connection;
    }

    /**
     * @return the BMC's ID of the session
     */
    public int getManagedSystemSessionId() {
        return managedSystemSessionId;
    }

    /**
     * @return the datagram of the payload in the session, with the next sequence number
     */
    byte[] encode(PayloadType type, IpmiPayload payload) throws GeneralSecurityException {
        // Every call uses up a number, so each resend from Connection.exchange goes out with a new
        // one.
        return new Ipmi20Message(type, managedSystemSessionId, sequenceNumber.incrementAndGet(), payload)
                .encode(suite, integrityKey, k2);
    }

    /**
     * @return the message of a datagram of the session, null for another datagram
     */
    Ipmi20Message decode(byte[] datagram, int length) throws GeneralSecurityException {
        // Inbound messages are addressed to the console session ID, not to the BMC's.
        return Ipmi20Message.decode(datagram, length, consoleSessionId, suite, integrityKey, k2);
    }
}
