/*
 * Owns one UDP socket that every connection it creates shares, and maps handle numbers to the
 * Connection objects that do the protocol work. Each public method looks up the handle, checks
 * that it is the registered object, and passes the connector-wide timeout and retries to it. The
 * receive thread offers each datagram to every registered connection's deliver, and the optional
 * keep-alive thread walks the same map. tearDown closes the connections and then the socket, which
 * ends the receive loop.
 */
package org.brilevio.ipmi.core.api.sync;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.brilevio.ipmi.core.api.async.ConnectionHandle;
import org.brilevio.ipmi.core.coding.commands.IpmiCommandCoder;
import org.brilevio.ipmi.core.coding.commands.PrivilegeLevel;
import org.brilevio.ipmi.core.coding.commands.ResponseData;
import org.brilevio.ipmi.core.coding.commands.session.GetChannelAuthenticationCapabilitiesResponseData;
import org.brilevio.ipmi.core.coding.payload.IpmiPayload;
import org.brilevio.ipmi.core.coding.payload.lan.IPMIException;
import org.brilevio.ipmi.core.coding.protocol.PayloadType;
import org.brilevio.ipmi.core.coding.security.CipherSuite;
import org.brilevio.ipmi.core.connection.Connection;
import org.brilevio.ipmi.core.connection.ConnectionException;
import org.brilevio.ipmi.core.connection.Ipmi20UnsupportedException;
import org.brilevio.ipmi.core.connection.Session;
import org.brilevio.ipmi.core.connection.SessionException;

/**
 * Connections and RMCP+ sessions to BMCs over one UDP socket. A receive thread hands each datagram
 * to the connections of its sender's address and port; an optional thread sends keep-alives to idle
 * sessions. Calls on one connection from several threads run one exchange at a time.
 */
public class IpmiConnector {

    /**
     * Size of the receive buffer; DatagramSocket cuts longer datagrams to this length.
     */
    private static final int MAX_DATAGRAM = 1024;

    private final DatagramSocket socket;
    /**
     * A concurrent map, because the receive and keep-alive threads iterate it while callers add
     * and remove connections.
     */
    private final Map<Integer, Connection> connections = new ConcurrentHashMap<>();
    /**
     * Handle numbers start at 1 and are never reused within a connector.
     */
    private final AtomicInteger lastHandle = new AtomicInteger();
    /**
     * Null when keep-alives are off.
     */
    private final ScheduledExecutorService keepAlive;
    /**
     * Read at each call, so a change applies to later exchanges and not to ones already running.
     */
    private volatile int timeout = 1000;
    private volatile int retries = 2;

    /**
     * @param localPort the local UDP port, 0 for any
     * @param keepAliveMs the idle time after which a session gets a keep-alive, 0 for none
     */
    public IpmiConnector(int localPort, long keepAliveMs) throws IOException {
        socket = new DatagramSocket(localPort);
        // A daemon thread, so it does not keep the JVM running; its loop ends once the socket is
        // closed.
        final Thread receiver = new Thread(this::receive, "ipmi-receiver-" + socket.getLocalPort());
        receiver.setDaemon(true);
        receiver.start();
        if (keepAliveMs > 0) {
            keepAlive = Executors.newSingleThreadScheduledExecutor(task -> {
                final Thread thread = new Thread(task, "ipmi-keepalive-" + socket.getLocalPort());
                thread.setDaemon(true);
                return thread;
            });
            // Checked four times a period, so a session is never idle much longer than the period.
            final long check = Math.max(1, keepAliveMs / 4);
            // Example: keepAliveMs 20000 checks every 5000 ms, and a value below 4 checks every 1
            // ms; each run uses the timeout current at that moment.
            keepAlive.scheduleWithFixedDelay(() -> connections.values().forEach(c -> c.keepAlive(keepAliveMs, timeout)),
                    check, check, TimeUnit.MILLISECONDS);
        } else {
            keepAlive = null;
        }
    }

    /**
     * @param timeout the wait for a reply in milliseconds
     */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    /**
     * @param retries the number of resends of a message that gets no reply
     */
    public void setRetries(int retries) {
        this.retries = retries;
    }

    /**
     * @throws IllegalStateException when the connection is closed or unknown
     */
    public int getTimeout(ConnectionHandle handle) {
        // Called only for its check; the timeout itself is the same for every connection.
        connection(handle);
        return timeout;
    }

    public int getRetries() {
        return retries;
    }

    /**
     * @return the cipher suite of the connection
     */
    public CipherSuite getCipherSuite(ConnectionHandle handle) {
        return connection(handle).getCipherSuite();
    }

    /**
     * @return the UDP port of the BMC on the connection
     */
    public int getRemotePort(ConnectionHandle handle) {
        return connection(handle).getRemote().getPort();
    }

    /**
     * Creates a connection whose suite and level are fixed later by
     * {@link #getChannelAuthenticationCapabilities}.
     */
    public ConnectionHandle createConnection(InetAddress address, int port) {
        return createConnection(address, port, CipherSuite.getEmpty(), PrivilegeLevel.User);
    }

    public ConnectionHandle createConnection(InetAddress address, int port, CipherSuite suite, PrivilegeLevel level) {
        // Refused once tearDown has closed the socket.
        if (socket.isClosed()) {
            throw new IllegalStateException("The connector is torn down");
        }
        // The Connection itself is returned as the handle, and connection() relies on that with
        // its identity check.
        final Connection connection = new Connection(lastHandle.incrementAndGet(), socket,
                new InetSocketAddress(address, port), suite, level);
        connections.put(connection.getHandle(), connection);
        return connection;
    }

    /**
     * @return the standard suites that the BMC offers on the channel
     */
    public List<CipherSuite> getAvailableCipherSuites(ConnectionHandle handle) throws IPMIException,
            ConnectionException, IOException, GeneralSecurityException, InterruptedException {
        return connection(handle).getAvailableCipherSuites(retries, timeout);
    }

    /**
     * Fixes the suite and the privilege level for {@link #openSession} and asks the channel's
     * authentication capabilities.
     *
     * @throws Ipmi20UnsupportedException when the BMC reports no IPMI v2.0 connections
     */
    public GetChannelAuthenticationCapabilitiesResponseData getChannelAuthenticationCapabilities(
            ConnectionHandle handle, CipherSuite suite, PrivilegeLevel level) throws IPMIException,
            ConnectionException, Ipmi20UnsupportedException, IOException, GeneralSecurityException,
            InterruptedException {
        return connection(handle).getChannelAuthenticationCapabilities(suite, level, retries, timeout);
    }

    /**
     * Opens the session at the connection's level. The session starts at User; for Operator or
     * Administrator, it is raised with Set Session Privilege Level.
     *
     * @param password copied; the caller may wipe it afterwards
     * @throws org.brilevio.ipmi.core.coding.commands.session.AuthenticationException for a wrong
     *         password or BMC key
     * @throws IPMIException for an error status code of the BMC during the setup
     * @throws SessionException caused by the IPMIException, when the level is refused
     */
    public Session openSession(ConnectionHandle handle, String user, byte[] password, byte[] bmcKey)
            throws IPMIException, SessionException, ConnectionException, Ipmi20UnsupportedException, IOException,
            GeneralSecurityException, InterruptedException {
        return connection(handle).openSession(user, password, bmcKey, retries, timeout);
    }

    /**
     * Opens a connection and a session on another UDP port of the handle's BMC, with the suite and
     * credentials of the handle's session, for a payload that the BMC serves there.
     *
     * @throws SessionException caused by the failure of the handshake
     */
    public ConnectionHandle createPayloadConnection(ConnectionHandle handle, int port, PrivilegeLevel level)
            throws SessionException {
        final Connection main = connection(handle);
        // Registered before the handshake so that its replies reach it through the receive thread;
        // on failure it is removed again.
        final Connection payload = (Connection) createConnection(main.getRemote().getAddress(), port,
                main.getCipherSuite(), level);
        try {
            payload.openSessionLike(main, retries, timeout);
            return payload;
        } catch (SessionException e) {
            closeConnection(payload);
            throw e;
        } catch (Exception e) {
            closeConnection(payload);
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            throw new SessionException("No session on port " + port + ": " + e.getMessage(), e);
        }
    }

    /**
     * @param listener takes the data of each SOL payload that comes in the handle's session, on the
     *        receive thread; null for none
     */
    public void setPayloadListener(ConnectionHandle handle, Consumer<byte[]> listener) {
        connection(handle).setPayloadListener(listener);
    }

    /**
     * Sends a payload in the handle's session once, with no reply awaited.
     */
    public void sendPayload(ConnectionHandle handle, PayloadType type, IpmiPayload payload) throws IOException,
            GeneralSecurityException {
        connection(handle).sendPayload(type, payload);
    }

    /**
     * Sends the command, resending it the configured number of times, and decodes its response.
     *
     * @throws IPMIException for an error completion code
     * @throws ConnectionException when no try gets a reply
     * @throws IllegalStateException when the connection is closed
     */
    public <R extends ResponseData> R sendMessage(ConnectionHandle handle, IpmiCommandCoder<R> command)
            throws IPMIException, ConnectionException, IOException, GeneralSecurityException, InterruptedException {
        return sendMessage(handle, command, retries);
    }

    /**
     * @param retries the number of resends, 0 to send once
     */
    public <R extends ResponseData> R sendMessage(ConnectionHandle handle, IpmiCommandCoder<R> command, int retries)
            throws IPMIException, ConnectionException, IOException, GeneralSecurityException, InterruptedException {
        return connection(handle).sendMessage(command, retries, timeout);
    }

    /**
     * Logs out of the connection's session.
     */
    public void closeSession(ConnectionHandle handle) throws IPMIException, ConnectionException, IOException,
            GeneralSecurityException, InterruptedException {
        connection(handle).closeSession(retries, timeout);
    }

    /**
     * Forgets the connection, without logging out; nothing happens for a closed one.
     */
    public void closeConnection(ConnectionHandle handle) {
        // Removes by number, so a handle that was already closed does nothing.
        final Connection connection = connections.remove(handle.getHandle());
        if (connection != null) {
            connection.close();
        }
    }

    /**
     * Closes every connection, the socket and the threads; nothing happens a second time.
     */
    public void tearDown() {
        connections.values().forEach(Connection::close);
        connections.clear();
        // Closing the socket makes the blocked receive fail; the loop then sees isClosed and the
        // thread ends.
        socket.close();
        if (keepAlive != null) {
            // shutdownNow also interrupts a keep-alive run that is in progress.
            keepAlive.shutdownNow();
        }
    }

    private Connection connection(ConnectionHandle handle) {
        final Connection connection = connections.get(handle.getHandle());
        // The identity check rejects a handle that is not the registered Connection, even when its
        // number matches.
        if (connection == null || connection != handle) {
            throw new IllegalStateException("The connection " + handle.getHandle() + " is closed or unknown");
        }
        return connection;
    }

    private void receive() {
        final byte[] buffer = new byte[MAX_DATAGRAM];
        final DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        while (!socket.isClosed()) {
            try {
                // The length is reset each time, because receive shrinks it to the size of the
                // previous datagram.
                packet.setLength(buffer.length);
                socket.receive(packet);
            } catch (IOException e) {
                // Errors while the socket is open are ignored and the loop tries again; after
                // close, the loop condition ends it.
                continue;
            }
            // Every connection is handed the same buffer, whose contents are valid only until the
            // next receive.
            for (Connection connection : connections.values()) {
                try {
                    // A failure in one connection's deliver does not stop delivery to the others.
                    connection.deliver(buffer, packet.getLength(), (InetSocketAddress) packet.getSocketAddress());
                } catch (GeneralSecurityException | RuntimeException e) {
                    // A malformed datagram is dropped.
                }
            }
        }
    }
}
