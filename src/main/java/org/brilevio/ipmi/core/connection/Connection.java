/*
 * Runs one IPMI-over-LAN conversation with one BMC address over a shared DatagramSocket. The
 * receive thread calls deliver, which decodes each datagram with the current session (or, with
 * none, as a sessionless v2.0 or v1.5 message) and queues it in the inbox; SOL payloads go
 * straight to the payload listener. Callers go through getChannelAuthenticationCapabilities and
 * openSession (Open Session, RAKP 1 to 4, key derivation, privilege raise), then sendMessage,
 * sendPayload, keepAlive and closeSession. Every request and reply pair runs in exchange under one
 * ReentrantLock, which clears the inbox, sends, and polls until a message passes the caller's test
 * or the tries run out. close wakes a waiting exchange with a sentinel message.
 */
package org.brilevio.ipmi.core.connection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.brilevio.ipmi.core.api.async.ConnectionHandle;
import org.brilevio.ipmi.core.coding.commands.IpmiCommandCoder;
import org.brilevio.ipmi.core.coding.commands.PrivilegeLevel;
import org.brilevio.ipmi.core.coding.commands.ResponseData;
import org.brilevio.ipmi.core.coding.commands.app.GetDeviceId;
import org.brilevio.ipmi.core.coding.commands.session.CloseSession;
import org.brilevio.ipmi.core.coding.commands.session.GetChannelAuthenticationCapabilities;
import org.brilevio.ipmi.core.coding.commands.session.GetChannelAuthenticationCapabilitiesResponseData;
import org.brilevio.ipmi.core.coding.commands.session.GetChannelCipherSuites;
import org.brilevio.ipmi.core.coding.commands.session.OpenSession;
import org.brilevio.ipmi.core.coding.commands.session.OpenSessionResponse;
import org.brilevio.ipmi.core.coding.commands.session.Rakp1;
import org.brilevio.ipmi.core.coding.commands.session.Rakp2;
import org.brilevio.ipmi.core.coding.commands.session.Rakp4;
import org.brilevio.ipmi.core.coding.commands.session.SetSessionPrivilegeLevel;
import org.brilevio.ipmi.core.coding.payload.IpmiPayload;
import org.brilevio.ipmi.core.coding.payload.lan.IPMIException;
import org.brilevio.ipmi.core.coding.payload.lan.IpmiLanResponse;
import org.brilevio.ipmi.core.coding.protocol.Ipmi15Message;
import org.brilevio.ipmi.core.coding.protocol.Ipmi20Message;
import org.brilevio.ipmi.core.coding.protocol.IpmiMessage;
import org.brilevio.ipmi.core.coding.protocol.PayloadType;
import org.brilevio.ipmi.core.coding.security.AuthenticationAlgorithm;
import org.brilevio.ipmi.core.coding.security.CipherSuite;
import org.brilevio.ipmi.core.coding.security.IntegrityAlgorithm;
import org.brilevio.ipmi.core.common.TypeConverter;

/**
 * One connection to a BMC over a connector's socket: the session setup, then request and reply
 * exchanges, one at a time. The connector's receive thread hands it every datagram of its BMC
 * address; it keeps those of its session (or, before the session, those outside any session).
 */
public class Connection extends ConnectionHandle {

    /**
     * Shared by all connections; only the constructor draws from it, for the console session ID.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Wakes a waiting exchange when the connection closes.
     */
    private static final IpmiMessage CLOSED = new IpmiMessage() {
    };

    private final DatagramSocket socket;
    private final InetSocketAddress remote;
    private final int consoleSessionId;
    private final ReentrantLock lock = new ReentrantLock();
    /**
     * Filled by deliver on the receive thread and drained by exchange. Exchange clears it before
     * each send, so leftovers of an earlier exchange or try are never taken as the reply.
     */
    private final BlockingQueue<IpmiMessage> inbox = new LinkedBlockingQueue<>();
    /**
     * Masked to 6 bits in sendMessage, so request sequence numbers run 1 to 63, then 0 (at 64),
     * then 1 again.
     */
    private final AtomicInteger requestSequence = new AtomicInteger();
    /**
     * Replaced by getChannelAuthenticationCapabilities. openSession reads it for Open Session,
     * RAKP 1 and the session keys.
     */
    private volatile CipherSuite suite;
    /**
     * Set only after a reply that reports IPMI v2.0 support, so openSession asks first whenever no
     * such reply has come.
     */
    private volatile boolean capabilitiesChecked;
    /**
     * Null until openSession builds it and again after closeSession. Readers copy it into a local
     * once, so one decision never sees two different sessions.
     */
    private volatile Session session;
    private volatile boolean closed;
    /**
     * Nanosecond time of the latest datagram sent by exchange or sendPayload; keepAlive measures
     * idleness from it.
     */
    private volatile long lastSent = System.nanoTime();
    private volatile Consumer<byte[]> payloadListener;
    /**
     * The credentials of the session, kept for a session on a payload port.
     */
    private String user;
    private byte[] password;
    private byte[] bmcKey;

    public Connection(int handle, DatagramSocket socket, InetSocketAddress remote, CipherSuite suite,
            PrivilegeLevel level) {
        super(handle, level);
        this.socket = socket;
        this.remote = remote;
        this.suite = suite;
        // Session ID 0 means no session, so the low bit is set.
        this.consoleSessionId = RANDOM.nextInt() | 1;
    }

    /**
     * Keeps a datagram from the connection's BMC address for the waiting exchange.
     *
     * @throws IllegalArgumentException for a malformed message
     */
    public void deliver(byte[] datagram, int length, InetSocketAddress from) throws GeneralSecurityException {
        // Other BMC addresses share the socket, so their datagrams are ignored here. After close
        // nothing more is queued.
        if (closed || !remote.equals(from)) {
            return;
        }
        final Session current = session;
        IpmiMessage message;
        if (current != null) {
            // Session.decode returns null for datagrams not addressed to this console session ID,
            // so traffic of other sessions is dropped below.
            message = current.decode(datagram, length);
        } else {
            // Without a session, a v2.0 message with session ID 0 and the empty suite is tried
            // first. Null means it was not one, so the v1.5 format, which sendMessage uses outside
            // a session, is tried next.
            message = Ipmi20Message.decode(datagram, length, 0, CipherSuite.getEmpty(), null, null);
            if (message == null) {
                message = Ipmi15Message.decode(datagram, length);
            }
        }
        final Consumer<byte[]> listener = payloadListener;
        // SOL payloads never enter the inbox, so they cannot be mistaken for a reply; with no
        // listener they are discarded.
        if (message instanceof Ipmi20Message payload && payload.getPayloadType() == PayloadType.Sol) {
            if (listener != null) {
                listener.accept(payload.getPayload().getPayloadData());
            }
        } else if (message != null) {
            // Null messages, which are undecodable or belong to another session, are dropped. The
            // queue is unbounded, so offer never refuses.
            inbox.offer(message);
        }
    }

    /**
     * Fixes the suite and the privilege level of the session, then asks the channel's
     * capabilities.
     *
     * @throws Ipmi20UnsupportedException when the BMC reports no IPMI v2.0 connections
     */
    public GetChannelAuthenticationCapabilitiesResponseData getChannelAuthenticationCapabilities(CipherSuite suite,
            PrivilegeLevel level, int retries, int timeout) throws IPMIException, ConnectionException,
            Ipmi20UnsupportedException, IOException, GeneralSecurityException, InterruptedException {
        // Both are stored before the request, so a later openSession uses this suite and level
        // even if the request fails.
        this.suite = suite;
        setPrivilegeLevel(level);
        final GetChannelAuthenticationCapabilitiesResponseData data = sendMessage(
                new GetChannelAuthenticationCapabilities(level), retries, timeout);
        if (!data.isIpmiv20Support()) {
            throw new Ipmi20UnsupportedException("The BMC reports no IPMI v2.0 connections on the channel");
        }
        // The flag is set only on success, so a check that threw is run again by openSession.
        capabilitiesChecked = true;
        return data;
    }

    /**
     * Asks the suites of the channel, list index after list index until a reply is short.
     */
    public List<CipherSuite> getAvailableCipherSuites(int retries, int timeout) throws IPMIException,
            ConnectionException, IOException, GeneralSecurityException, InterruptedException {
        final ByteArrayOutputStream records = new ByteArrayOutputStream();
        // At most 64 requests are sent. Each reply carries up to MAX_RECORD_DATA bytes, and the
        // first shorter reply, including an empty one, ends the list. The concatenated records are
        // decoded once at the end.
        for (int index = 0; index < 64; index++) {
            final byte[] part = sendMessage(new GetChannelCipherSuites(index), retries, timeout).getRecordData();
            records.writeBytes(part);
            if (part.length < GetChannelCipherSuites.MAX_RECORD_DATA) {
                break;
            }
        }
        return GetChannelCipherSuites.decodeCipherSuites(records.toByteArray());
    }

    /**
     * Opens the session: Open Session and RAKP messages 1 to 4 for the requested level as the
     * maximum role, then, for Operator or Administrator, Set Session Privilege Level, since a
     * session starts at User.
     *
     * @throws org.brilevio.ipmi.core.coding.commands.session.AuthenticationException for a wrong
     *         password or BMC key
     * @throws IPMIException for an error status code of the BMC
     * @throws SessionException caused by the IPMIException, when the level is refused
     */
    public Session openSession(String user, byte[] password, byte[] bmcKey, int retries, int timeout)
            throws IPMIException, SessionException, ConnectionException, Ipmi20UnsupportedException, IOException,
            GeneralSecurityException, InterruptedException {
        final PrivilegeLevel level = getPrivilegeLevel();
        this.user = user;
        // Copies keep later changes to the caller's arrays out of what openSessionLike reuses;
        // null stays null.
        this.password = password == null ? null : password.clone();
        this.bmcKey = bmcKey == null ? null : bmcKey.clone();
        if (!capabilitiesChecked) {
            getChannelAuthenticationCapabilities(suite, level, retries, timeout);
        }
        // Each setup reply is matched by its payload type and the console session ID. The data
        // dependencies fix the order: RAKP 1 needs the managed system session ID, and RAKP 3 needs
        // RAKP 2.
        final OpenSessionResponse open = new OpenSessionResponse(setup(PayloadType.RmcpOpenSessionRequest,
                new OpenSession(consoleSessionId, level, suite), retries, timeout));
        final Rakp1 rakp1 = new Rakp1(consoleSessionId, open.getManagedSystemSessionId(), level, user, password,
                bmcKey, suite.getAuthenticationAlgorithm());
        final Rakp2 rakp2 = new Rakp2(setup(PayloadType.Rakp1, rakp1, retries, timeout));
        // RAKP 2 is checked before RAKP 3 goes out, so a failed check ends the setup without
        // answering the BMC.
        rakp1.checkRakp2(rakp2);
        final Rakp4 rakp4 = new Rakp4(setup(PayloadType.Rakp3, rakp1.createRakp3(rakp2), retries, timeout));
        // The SIK comes from the RAKP 1 and RAKP 2 data and is needed to check the RAKP 4
        // integrity value.
        final byte[] sik = rakp1.getSessionIntegrityKey(rakp2);
        rakp1.checkRakp4(rakp4, rakp2, sik);

        final AuthenticationAlgorithm authentication = suite.getAuthenticationAlgorithm();
        // The MD5 integrity algorithms take the user key; the others K1. K1 and K2 are HMACs under the SIK
        // of the 20-byte constants 01h and 02h (16 bytes for MD5); AES-CBC-128 keys with K2's first 16 bytes.
        final IntegrityAlgorithm integrity = suite.getIntegrityAlgorithm();
        final byte[] integrityKey = integrity == IntegrityAlgorithm.HmacMd5_128 || integrity == IntegrityAlgorithm.Md5_128
                ? rakp1.getUserKey()
                : authentication.deriveKey(sik, 1);
        // The session is set before Set Session Privilege Level, so sendMessage wraps that request
        // in the new session rather than a v1.5 message.
        session = new Session(this, consoleSessionId, open.getManagedSystemSessionId(), suite, integrityKey,
                authentication.deriveKey(sik, 2));
        // User and lower levels need no request. When Operator or Administrator is refused, the
        // SessionException leaves the new session set on the connection.
        if (level == PrivilegeLevel.Operator || level == PrivilegeLevel.Administrator) {
            try {
                sendMessage(new SetSessionPrivilegeLevel(level), retries, timeout);
            } catch (IPMIException e) {
                throw new SessionException("The BMC refused the " + level + " privilege level", e);
            }
        }
        return session;
    }

    /**
     * Sends the command and waits for its response, sending it again after each timeout. Outside a
     * session, it goes in an IPMI v1.5 message.
     *
     * @param retries the number of resends, 0 to send once
     * @throws ConnectionException when no try gets a reply
     * @throws IllegalStateException when the connection is closed
     */
    public <R extends ResponseData> R sendMessage(IpmiCommandCoder<R> command, int retries, int timeout)
            throws IPMIException, ConnectionException, IOException, GeneralSecurityException, InterruptedException {
        // Taken once and reused for every resend, so a reply to any try of this request still
        // matches.
        final int sequenceNumber = requestSequence.incrementAndGet() & 0x3f;
        // Encoding runs per try. Within a session each try takes a fresh session sequence number,
        // and the session is read at that moment.
        final IpmiMessage reply = exchange(() -> {
            final IpmiPayload request = IpmiCommandCoder.encodeRequest(command, sequenceNumber);
            final Session current = session;
            if (current != null) {
                return current.encode(PayloadType.Ipmi, request);
            }
            return new Ipmi15Message(request).encode();
        }, message -> message.getPayload() instanceof IpmiLanResponse response
                && response.getSequenceNumber() == sequenceNumber && command.answers(response), retries, timeout);
        return command.getResponseData(reply);
    }

    /**
     * Opens a session with the suite and credentials of another connection's session.
     */
    public Session openSessionLike(Connection other, int retries, int timeout) throws IPMIException, SessionException,
            ConnectionException, Ipmi20UnsupportedException, IOException, GeneralSecurityException,
            InterruptedException {
        // Opens a fresh session on this connection with its own suite and level but the other's
        // stored credentials, which are still null if the other never called openSession.
        return openSession(other.user, other.password, other.bmcKey, retries, timeout);
    }

    public InetSocketAddress getRemote() {
        return remote;
    }

    public CipherSuite getCipherSuite() {
        return suite;
    }

    /**
     * @param listener takes the data of each payload of another type than IPMI that comes in the
     *        session, on the receive thread; null for none
     */
    public void setPayloadListener(Consumer<byte[]> listener) {
        payloadListener = listener;
    }

    /**
     * Sends a payload in the session once, with no reply awaited.
     */
    public void sendPayload(PayloadType type, IpmiPayload payload) throws IOException, GeneralSecurityException {
        // No lock is taken, so this can go out while an exchange is waiting for its reply. An open
        // session is required.
        checkOpen();
        final byte[] datagram = session.encode(type, payload);
        socket.send(new DatagramPacket(datagram, datagram.length, remote));
        // Payload traffic also counts as activity, which postpones keep-alives.
        lastSent = System.nanoTime();
    }

    /**
     * Logs out: Close Session, after which the connection has no session.
     */
    public void closeSession(int retries, int timeout) throws IPMIException, ConnectionException, IOException,
            GeneralSecurityException, InterruptedException {
        final Session current = session;
        if (current != null) {
            try {
                // Close Session is sent inside the session. The finally drops the session even
                // when the BMC never answers, so the connection ends without one either way.
                sendMessage(new CloseSession(current.getManagedSystemSessionId()), retries, timeout);
            } finally {
                session = null;
            }
        }
    }

    /**
     * Sends Get Device ID once when the session has been idle for the period and no exchange runs.
     */
    public void keepAlive(long periodMs, int timeout) {
        // periodMs is converted to nanoseconds (30_000 ms is 3e10 ns). tryLock skips the
        // keep-alive instead of waiting when an exchange holds the lock; the lock is reentrant, so
        // exchange inside sendMessage can take it again.
        if (session == null || closed || System.nanoTime() - lastSent < periodMs * 1_000_000L || !lock.tryLock()) {
            return;
        }
        try {
            // Sent once with no resends; a missed reply only costs this keep-alive.
            sendMessage(new GetDeviceId(), 0, timeout);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the calling thread can still see it.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            // A failed keep-alive shows in the next exchange.
        } finally {
            lock.unlock();
        }
    }

    public void close() {
        // closed must be set before CLOSED is queued, so that the checkOpen after the poll throws
        // in a waiting exchange. Later exchanges and sendPayload fail the same way.
        closed = true;
        inbox.offer(CLOSED);
    }

    /**
     * Sends a session setup message outside a session and returns the payload of the BMC's
     * answer, the next payload type, for this connection's session ID.
     */
    private byte[] setup(PayloadType type, IpmiPayload payload, int retries, int timeout)
            throws ConnectionException, IOException, GeneralSecurityException, InterruptedException {
        // Relies on each answer type's code being the request type's code plus one, so the answer
        // to RAKP 1 is RAKP 2.
        final PayloadType answer = PayloadType.parseInt(type.getCode() + 1);
        return exchange(() -> sessionless(type, payload), message -> {
            if (!(message instanceof Ipmi20Message reply) || reply.getPayloadType() != answer) {
                return false;
            }
            final byte[] data = reply.getPayload().getPayloadData();
            // Setup answers carry the console session ID at bytes 4 to 7, little-endian. The
            // length test guards the copy, and answers for other console IDs are skipped.
            return data.length >= 8 && TypeConverter.littleEndianByteArrayToInt(Arrays.copyOfRange(data, 4, 8))
                    == consoleSessionId;
        }, retries, timeout).getPayload().getPayloadData();
    }

    private static byte[] sessionless(PayloadType type, IpmiPayload payload) throws GeneralSecurityException {
        // Session ID 0 and sequence number 0 with the empty suite and no keys, since no session
        // exists yet.
        return new Ipmi20Message(type, 0, 0, payload).encode(CipherSuite.getEmpty(), null, null);
    }

    /**
     * Sends a datagram, encoded again for each try, and waits for an accepted message.
     */
    private IpmiMessage exchange(Encoder encoder, Predicate<IpmiMessage> accepts, int retries, int timeout)
            throws ConnectionException, IOException, GeneralSecurityException, InterruptedException {
        // Serialises exchanges on the connection, and an interrupt ends the wait for the lock.
        lock.lockInterruptibly();
        try {
            // retries 2 means attempts 0, 1 and 2: three sends, each with a full timeout.
            for (int attempt = 0; attempt <= retries; attempt++) {
                checkOpen();
                inbox.clear();
                // Encoded again for each try, so per-try values such as the session sequence
                // number are fresh.
                final byte[] datagram = encoder.encode();
                socket.send(new DatagramPacket(datagram, datagram.length, remote));
                lastSent = System.nanoTime();
                // timeout is in milliseconds. The long literal makes the product long, so a large
                // timeout cannot overflow an int.
                final long deadline = lastSent + timeout * 1_000_000L;
                // Each poll waits only for what is left before the deadline, so rejected messages
                // do not lengthen a try.
                for (long left = deadline - System.nanoTime(); left > 0; left = deadline - System.nanoTime()) {
                    final IpmiMessage message = inbox.poll(left, TimeUnit.NANOSECONDS);
                    // Runs even after a timed-out poll or the CLOSED sentinel, so close ends the
                    // wait at once.
                    checkOpen();
                    if (message != null && accepts.test(message)) {
                        return message;
                    }
                }
            }
            // Reached only when every try ran to its deadline without an accepted message.
            throw new ConnectionException("No reply from " + remote + " after " + (retries + 1) + " tries");
        } finally {
            lock.unlock();
        }
    }

    private void checkOpen() {
        if (closed) {
            throw new IllegalStateException("The connection " + getHandle() + " is closed");
        }
    }

    /**
     * Like a Supplier, but allowed to throw the GeneralSecurityException of message encoding.
     */
    private interface Encoder {
        byte[] encode() throws GeneralSecurityException;
    }
}
