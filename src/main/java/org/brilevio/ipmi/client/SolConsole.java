package org.brilevio.ipmi.client;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.function.Consumer;

import org.brilevio.ipmi.core.api.async.ConnectionHandle;
import org.brilevio.ipmi.core.api.sol.SerialOverLan;
import org.brilevio.ipmi.core.api.sol.SolEventListener;
import org.brilevio.ipmi.core.coding.payload.sol.SolOperation;
import org.brilevio.ipmi.core.coding.payload.sol.SolStatus;

/**
 * A SoL (Serial over LAN) session seen as a serial port: {@link #input()} reads the console,
 * {@link #output()} writes to it. The input stream is not buffered; a write fails when the BMC
 * does not acknowledge it. Other operations are {@link SolOperation}s sent through
 * {@link #invokeOperations invokeOperations}.
 */
@SuppressFBWarnings(value = "EI_EXPOSE_REP", justification = "The streams are the console: handing them out is the point")
public final class SolConsole implements AutoCloseable {

    /** Length of a read poll, in milliseconds: short enough that closing is noticed. */
    private static final int READ_POLL_MS = 200;

    private final SerialOverLan sol;
    private final Consumer<SolConsole> onClose;
    private final InputStream input;
    private final OutputStream output;

    /**
     * These are volatile because the event listener and close() set them while stream calls read
     * them, possibly on other threads.
     */
    private volatile boolean deactivated;
    private volatile boolean closed;

    SolConsole(final SerialOverLan sol, final Consumer<SolConsole> onClose) {
        this.sol = sol;
        this.onClose = onClose;
        input = new ConsoleInput();
        output = new ConsoleOutput();
        // Deactivation reported in either a request or a response marks the console dead. The
        // input then ends once nothing more arrives.
        sol.registerEventListener(new SolEventListener() {
            @Override
            public void processRequestEvent(final Set<SolStatus> statuses) {
                if (statuses.contains(SolStatus.SolDeactivated)) {
                    deactivated = true;
                }
            }

            @Override
            public void processResponseEvent(final Set<SolStatus> statuses,
                    final byte[] correspondingRequestData,
                    final Set<SolOperation> correspondingRequestOperations) {
                if (statuses.contains(SolStatus.SolDeactivated)) {
                    deactivated = true;
                }
            }
        });
    }

    /**
     * The console input: reading blocks until a character arrives, polling so that a closed or
     * deactivated console ends the stream. {@code available()} is what is waiting in the buffer.
     */
    public InputStream input() {
        return input;
    }

    /**
     * The console output: each write returns once the BMC acknowledges the characters, and
     * throws an {@code IOException} when it does not.
     */
    public OutputStream output() {
        return output;
    }

    /** Whether the session was deactivated. */
    public boolean deactivated() {
        return deactivated;
    }

    /**
     * Sends session operations.
     *
     * @return the result reported by the SoL session
     */
    public boolean invokeOperations(final SolOperation... operations) {
        return sol.invokeOperations(operations);
    }

    /** Listens to incoming SoL events. */
    public void registerEventListener(final SolEventListener listener) {
        sol.registerEventListener(listener);
    }

    /** Undoes {@link #registerEventListener(SolEventListener)}. */
    public void unregisterEventListener(final SolEventListener listener) {
        sol.unregisterEventListener(listener);
    }

    /** Whether the console runs over the given connection. */
    boolean usesConnection(final ConnectionHandle handle) {
        return sol.getConnectionHandle().getHandle() == handle.getHandle();
    }

    /** Session ID of the console on the managed system. */
    int sessionId() {
        return sol.getSession().getManagedSystemSessionId();
    }

    /** Marks the console dead without touching the session. */
    void invalidate() {
        deactivated = true;
    }

    @Override
    public void close() {
        // Second and later calls do nothing, so onClose runs once per close sequence.
        if (closed) {
            return;
        }
        // closed is set first, so a blocked reader returns -1 at its next poll and writes fail at
        // once, even if sol.close() fails.
        closed = true;
        onClose.accept(this);
        try {
            sol.close();
        } catch (final IOException e) {
            // The close failed: the session is treated as dead.
            deactivated = true;
        }
    }

    /** Reads over the buffer of the SoL session. */
    private final class ConsoleInput extends InputStream {
        @Override
        public int read() throws IOException {
            final byte[] one = new byte[1];
            final int count = read(one, 0, 1);
            // A byte is returned as 0 to 255, so 0xFF is not mistaken for end of stream.
            return count < 0 ? -1 : one[0] & 0xFF;
        }

        @Override
        public int available() {
            return sol.available();
        }

        @Override
        public int read(final byte[] buffer, final int offset, final int length) throws IOException {
            // A zero-length read returns 0 without waiting, as InputStream requires.
            if (length == 0) {
                return 0;
            }
            while (true) {
                // The wait for the first byte lasts at most READ_POLL_MS. After it, only bytes
                // already buffered are taken, so one byte is enough to return.
                final byte[] first = sol.readBytes(1, READ_POLL_MS);
                if (first != null && first.length > 0) {
                    buffer[offset] = first[0];
                    final byte[] rest = sol.readBytes(
                            Math.min(length - 1, sol.available()));
                    System.arraycopy(rest, 0, buffer, offset + 1, rest.length);
                    return 1 + rest.length;
                }
                // This is checked after the poll, so bytes that arrived before the close or
                // deactivation are still delivered.
                if (closed || deactivated) {
                    return -1;
                }
                // isInterrupted leaves the flag set for the caller. Without this check, an
                // interrupted reader would keep polling.
                if (Thread.currentThread().isInterrupted()) {
                    throw new IOException("Interrupted while reading the console");
                }
            }
        }
    }

    /** Writes through the SoL session, failing when the BMC does not acknowledge. */
    private final class ConsoleOutput extends OutputStream {
        @Override
        public void write(final int b) throws IOException {
            write(new byte[] {(byte) b}, 0, 1);
        }

        @Override
        public void write(final byte[] buffer, final int offset, final int length) throws IOException {
            if (closed) {
                throw new IOException("The console is closed");
            }
            // The slice is copied because writeBytes takes a whole array.
            final byte[] bytes = new byte[length];
            System.arraycopy(buffer, offset, bytes, 0, length);
            if (!sol.writeBytes(bytes)) {
                throw new IOException("The BMC did not acknowledge the characters");
            }
        }
    }

}
