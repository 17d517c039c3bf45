/*
 * Runs one Serial over LAN console over an IPMI session. The constructor activates the payload
 * and, when the BMC names another UDP port, opens a second session on that port; it then registers
 * receive as the connection's payload listener. Outgoing traffic goes through sendPacket, which
 * sends one numbered packet at a time under the send lock and waits until receive, on the
 * connector's receive thread, stores the matching acknowledgement. Incoming characters are
 * appended to the received buffer, which readBytes drains. close undoes the constructor's setup in
 * reverse order.
 */
package org.brilevio.ipmi.core.api.sol;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.brilevio.ipmi.core.api.async.ConnectionHandle;
import org.brilevio.ipmi.core.api.sync.IpmiConnector;
import org.brilevio.ipmi.core.coding.commands.IpmiCommandCoder;
import org.brilevio.ipmi.core.coding.commands.PrivilegeLevel;
import org.brilevio.ipmi.core.coding.commands.payload.ActivateSolPayload;
import org.brilevio.ipmi.core.coding.commands.payload.ActivateSolPayloadResponseData;
import org.brilevio.ipmi.core.coding.commands.payload.DeactivatePayload;
import org.brilevio.ipmi.core.coding.payload.lan.IPMIException;
import org.brilevio.ipmi.core.coding.payload.sol.SolMessage;
import org.brilevio.ipmi.core.coding.payload.sol.SolOperation;
import org.brilevio.ipmi.core.coding.payload.sol.SolStatus;
import org.brilevio.ipmi.core.coding.protocol.PayloadType;
import org.brilevio.ipmi.core.connection.Session;
import org.brilevio.ipmi.core.connection.SessionException;

/**
 * A Serial over LAN payload activated over a session: characters from the BMC are buffered and
 * acknowledged, characters and operations to the BMC are sent until the BMC acknowledges them.
 * None of its methods throws an unchecked exception.
 */
public class SerialOverLan {

    /**
     * Activate Payload codes for a payload that is active in another session, or whose instances
     * are all in use.
     */
    private static final int ALREADY_ACTIVE = 0x80;
    private static final int LIMIT_REACHED = 0x82;
    /**
     * Payload instance used both to activate and to deactivate, so the two calls always name the
     * same instance.
     */
    private static final int INSTANCE = 1;
    /**
     * Bytes of SOL header taken from the BMC's inbound payload size to get the room left for
     * characters in one packet.
     */
    private static final int SOL_HEADER = 4;

    private final IpmiConnector connector;
    private final Session session;
    /**
     * The connection of the payload: the session's own, or one of its own on the BMC's payload port.
     */
    private final ConnectionHandle handle;
    /**
     * True when handle is a separate connection that close must log out of and forget; false when
     * handle is the session's own connection.
     */
    private final boolean ownConnection;
    /**
     * Characters per outgoing packet, kept at 1 or more so writeBytes always makes progress.
     */
    private final int maxPacketData;
    private final List<SolEventListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Characters from the BMC not yet read; its own monitor guards it and wakes readers waiting in
     * readBytes.
     */
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    /**
     * Guards the packet in flight and its acknowledgement.
     */
    private final Object send = new Object();
    /**
     * Sequence number of the last packet sent, cycling through 1 to 15; only sendPacket touches
     * it, and only under the send lock.
     */
    private int lastSequenceNumber;
    /**
     * Sequence number of the BMC's last stored packet, used to drop a resent one; only receive
     * touches it.
     */
    private int lastReceivedSequenceNumber;
    /**
     * Packet awaiting acknowledgement, or null when there is none; receive matches the BMC's
     * acknowledgement number against it.
     */
    private SolMessage inFlight;
    /**
     * Set by receive when the matching acknowledgement arrives; sendPacket checks it to end its
     * waits.
     */
    private SolMessage acknowledgement;

    /**
     * Activates the SOL payload over the session.
     *
     * @param sessionLevel the privilege level of a session on a separate payload port
     * @param payloadLevel the privilege level the payload runs at; a session on a separate payload
     *        port is opened at the higher of the two
     * @throws SOLException with the command, the handle and the cause of a failure; without a cause
     *         when the payload is already active or no instance is free
     * @throws SessionException caused by the SessionException of a failed handshake on the payload
     *         port
     */
    public SerialOverLan(IpmiConnector connector, Session session, PrivilegeLevel sessionLevel,
            PrivilegeLevel payloadLevel) throws SOLException, SessionException {
        this.connector = connector;
        this.session = session;
        final ConnectionHandle main = session.getConnectionHandle();
        final ActivateSolPayload activate = new ActivateSolPayload(INSTANCE);
        final ActivateSolPayloadResponseData activated;
        try {
            activate.setCipherSuite(connector.getCipherSuite(main));
            activated = connector.sendMessage(main, activate);
        } catch (IPMIException e) {
            // These two codes are reported without a cause, which is how the documented contract
            // tells them apart from other refusals.
            if (e.getRawCode() == ALREADY_ACTIVE || e.getRawCode() == LIMIT_REACHED) {
                throw new SOLException("The SOL payload is already active or has no free instance: " + e.getMessage(),
                        null, activate, main);
            }
            throw new SOLException("Activate Payload was refused: " + e.getMessage(), e, activate, main);
        } catch (Exception e) {
            // Timeouts, I/O, crypto errors and interruption all end here; failure restores the
            // interrupt flag.
            throw failure(activate, main, e);
        }
        // Example: an inbound size of 200 gives 196 characters per packet; a size of 4 or less
        // still gives 1.
        maxPacketData = Math.max(1, activated.getInboundPayloadSize() - SOL_HEADER);
        final int port = activated.getPayloadUdpPortNumber();
        // A port other than the session's means the BMC serves the payload there, and that port
        // needs a session of its own.
        ownConnection = port != connector.getRemotePort(main);
        if (ownConnection) {
            try {
                handle = connector.createPayloadConnection(main, port,
                        sessionLevel.compareTo(payloadLevel) >= 0 ? sessionLevel : payloadLevel);
            } catch (SessionException e) {
                // Deactivates over the main session before throwing, so a failed handshake does
                // not leave the instance active; the result of the deactivation is ignored.
                deactivate(main);
                throw new SessionException("No session on the SOL payload port " + port, e);
            }
        } else {
            handle = main;
        }
        // Registered last, once handle is assigned, because receive sends its acknowledgements on
        // handle.
        connector.setPayloadListener(handle, this::receive);
    }

    private static SOLException failure(IpmiCommandCoder<?> command, ConnectionHandle handle, Exception e) {
        // Restores the flag that was cleared when InterruptedException was thrown, so the caller's
        // thread still sees the interrupt.
        if (e instanceof InterruptedException) {
            Thread.currentThread().interrupt();
        }
        return new SOLException(command.getClass().getSimpleName() + " failed: " + e.getMessage(), e, command, handle);
    }

    public ConnectionHandle getConnectionHandle() {
        return handle;
    }

    public Session getSession() {
        return session;
    }

    public void registerEventListener(SolEventListener listener) {
        listeners.add(listener);
    }

    public void unregisterEventListener(SolEventListener listener) {
        listeners.remove(listener);
    }

    /**
     * @return the count of received characters not read yet
     */
    public int available() {
        synchronized (received) {
            return received.size();
        }
    }

    /**
     * @return up to n received characters, without waiting; empty when there are none
     */
    public byte[] readBytes(int n) {
        synchronized (received) {
            final byte[] all = received.toByteArray();
            // n is clamped between 0 and the number buffered; for example, n=10 with 4 buffered
            // returns 4, and n=-1 returns an empty array.
            final int count = Math.min(Math.max(n, 0), all.length);
            // The unread tail is written back after the reset, so the next read starts where this
            // one stopped.
            received.reset();
            received.write(all, count, all.length - count);
            return Arrays.copyOf(all, count);
        }
    }

    /**
     * @return up to n received characters, waiting up to the timeout for the first; empty when none
     *         came
     */
    public byte[] readBytes(int n, int timeoutMs) {
        // The deadline is set before the lock is taken, so time spent waiting for the lock counts
        // against the timeout.
        final long deadline = System.currentTimeMillis() + timeoutMs;
        synchronized (received) {
            try {
                // Loops because wait can return early or spuriously, and left is recomputed from
                // the deadline; a timeout of 0 or less never waits.
                for (long left = timeoutMs; received.size() == 0 && left > 0; left = deadline - System.currentTimeMillis()) {
                    received.wait(left);
                }
            } catch (InterruptedException e) {
                // On interrupt the method stops waiting, returns whatever is buffered and keeps
                // the flag set.
                Thread.currentThread().interrupt();
            }
            // Monitors are reentrant, so the nested readBytes runs under the lock already held.
            return readBytes(n);
        }
    }

    /**
     * Sends the characters, in packets as large as the BMC takes.
     *
     * @return true once the BMC accepted them all; false on a NACK or when no acknowledgement came
     */
    public boolean writeBytes(byte[] bytes) {
        int offset = 0;
        // An empty array sends no packet and returns true.
        while (offset < bytes.length) {
            // Example: 500 bytes with maxPacketData 196 go as 196, 196 and 108; if the BMC takes
            // only part of a chunk, the next chunk starts at the first byte it did not take.
            final byte[] chunk = Arrays.copyOfRange(bytes, offset, Math.min(bytes.length, offset + maxPacketData));
            final int accepted = sendPacket(0, chunk);
            // For a non-empty chunk, sendPacket returns 1 or more unless it failed with -1, so the
            // loop cannot stall.
            if (accepted <= 0) {
                return false;
            }
            offset += accepted;
        }
        return true;
    }

    /**
     * Sends the operations in a packet without characters.
     *
     * @return true once the BMC acknowledged them; false on a NACK or when no acknowledgement came
     */
    public boolean invokeOperations(SolOperation... operations) {
        // Masks are ORed together, so repeated operations collapse and an empty argument list
        // sends a packet with no bits set.
        int bits = 0;
        for (SolOperation operation : operations) {
            bits |= operation.getMask();
        }
        // A packet without characters returns 0 on success, so the test is against 0 rather than
        // 1.
        return sendPacket(bits, new byte[0]) >= 0;
    }

    /**
     * Sends a packet until the BMC acknowledges it or the tries run out.
     *
     * @return the characters the BMC accepted, or -1 on a NACK or when no acknowledgement came
     */
    private int sendPacket(int operations, byte[] data) {
        // Holding the lock keeps a single packet in flight, which receive's sequence-number match
        // depends on.
        synchronized (send) {
            try {
                // Throws IllegalStateException for a closed connection, which is caught below and
                // returned as -1.
                final int timeout = connector.getTimeout(handle);
                // Example: 15 wraps to 1 (15 % 15 + 1); 0 is never used, and the acknowledgements
                // that receive sends carry 0 as their own number.
                lastSequenceNumber = lastSequenceNumber % 15 + 1;
                inFlight = new SolMessage(lastSequenceNumber, 0, 0, operations, data);
                // Cleared before sending, so an acknowledgement left over from an earlier packet
                // cannot count for this one.
                acknowledgement = null;
                // Sends up to retries + 1 times; for example, retries 2 with a timeout of 1000 ms
                // waits about 3 seconds at most.
                for (int attempt = 0; attempt <= connector.getRetries() && acknowledgement == null; attempt++) {
                    connector.sendPayload(handle, PayloadType.Sol, inFlight);
                    final long deadline = System.currentTimeMillis() + timeout;
                    for (long left = timeout; acknowledgement == null && left > 0; left = deadline - System.currentTimeMillis()) {
                        // wait releases the send lock, which lets receive store the
                        // acknowledgement and notify.
                        send.wait(left);
                    }
                }
                final SolMessage ack = acknowledgement;
                // Cleared under the lock, so receive ignores any later acknowledgement of this
                // packet.
                inFlight = null;
                if (ack == null || (ack.getOperationStatus() & SolStatus.Nack.getMask()) != 0) {
                    return -1;
                }
                // A BMC that acknowledges without a count took the whole packet.
                return data.length > 0 && ack.getAcceptedCharacters() > 0
                        ? Math.min(ack.getAcceptedCharacters(), data.length) : data.length;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return -1;
            } catch (IOException | RuntimeException | GeneralSecurityException e) {
                return -1;
            }
        }
    }

    /**
     * Takes a packet of the BMC on the receive thread: its acknowledgement of the packet in flight,
     * its characters, which are acknowledged, and its states.
     */
    private void receive(byte[] payload) {
        // Runs on the connector's receive thread for each SOL datagram; one packet can both
        // acknowledge the packet in flight and carry characters from the BMC.
        final SolMessage message = new SolMessage(payload);
        final Set<SolStatus> statuses = EnumSet.noneOf(SolStatus.class);
        for (SolStatus status : SolStatus.values()) {
            if ((message.getOperationStatus() & status.getMask()) != 0) {
                statuses.add(status);
            }
        }
        // An acknowledgement number of 0 means the packet acknowledges nothing.
        if (message.getAckSequenceNumber() != 0) {
            SolMessage acknowledged = null;
            synchronized (send) {
                if (inFlight != null && inFlight.getSequenceNumber() == message.getAckSequenceNumber()) {
                    acknowledged = inFlight;
                    acknowledgement = message;
                    send.notifyAll();
                }
            }
            // Listeners are called after the lock is released, so a slow listener does not delay
            // sendPacket's wake-up.
            if (acknowledged != null) {
                final Set<SolOperation> operations = EnumSet.noneOf(SolOperation.class);
                for (SolOperation operation : SolOperation.values()) {
                    if ((acknowledged.getOperationStatus() & operation.getMask()) != 0) {
                        operations.add(operation);
                    }
                }
                for (SolEventListener listener : listeners) {
                    listener.processResponseEvent(statuses, acknowledged.getData(), operations);
                }
            }
        }
        if (message.getSequenceNumber() != 0) {
            // A packet sent again because its acknowledgement was lost is acknowledged, not kept twice.
            if (message.getSequenceNumber() != lastReceivedSequenceNumber) {
                lastReceivedSequenceNumber = message.getSequenceNumber();
                synchronized (received) {
                    received.writeBytes(message.getData());
                    // Wakes readers waiting in readBytes with a timeout.
                    received.notifyAll();
                }
            }
            try {
                // The acknowledgement repeats the packet's number, counts all its characters as
                // accepted and carries no data; a duplicate is acknowledged too.
                connector.sendPayload(handle, PayloadType.Sol,
                        new SolMessage(0, message.getSequenceNumber(), message.getData().length, 0, new byte[0]));
            } catch (IOException | RuntimeException | GeneralSecurityException e) {
                // The BMC sends the packet again.
            }
            // Listeners hear every packet that carries data, duplicates included.
            for (SolEventListener listener : listeners) {
                listener.processRequestEvent(statuses);
            }
        }
    }

    /**
     * Deactivates the payload and closes the session of its own port, if any.
     *
     * @throws IOException when the BMC does not deactivate the payload
     */
    public void close() throws IOException {
        // Taken from the session because handle may be the separate payload connection, while
        // deactivation goes over the main one.
        final ConnectionHandle main = session.getConnectionHandle();
        try {
            // The listener is removed first, so receive stops sending acknowledgements on a
            // connection that is being closed.
            connector.setPayloadListener(handle, null);
        } catch (IllegalStateException e) {
            // The connection is already closed.
        }
        if (ownConnection) {
            try {
                connector.closeSession(handle);
            } catch (Exception e) {
                // The BMC times the session out.
            }
            // The connection is forgotten even when the logout failed.
            connector.closeConnection(handle);
        }
        // Deactivation always runs last, whatever happened to the payload session.
        if (!deactivate(main)) {
            throw new IOException("The BMC did not deactivate the SOL payload");
        }
    }

    private boolean deactivate(ConnectionHandle main) {
        try {
            // Returns false instead of throwing, so that close and the constructor's cleanup both
            // carry on after a failure.
            connector.sendMessage(main, new DeactivatePayload(PayloadType.Sol, INSTANCE));
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        } catch (Exception e) {
            return false;
        }
    }
}
