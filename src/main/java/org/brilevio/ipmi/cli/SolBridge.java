package org.brilevio.ipmi.cli;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

import org.brilevio.ipmi.client.SolConsole;
import org.brilevio.ipmi.core.coding.payload.sol.SolOperation;

/**
 * Carries the standard streams over a Serial over LAN console and back. Output from the BMC goes to
 * the standard output stream and the standard input goes to the BMC, each direction on its own
 * daemon thread.
 */
final class SolBridge {

	/** Help on the escape sequences, written with <code>~</code> standing for the escape character in use. */
	static final String ESCAPE_HELP =
			"Supported escape sequences (after a newline):\n" +
			"  ~.  close the console\n" +
			"  ~B  send a serial break\n" +
			"  ~?  print this help\n" +
			"  ~~  send the escape character itself\n";

	/**
	 * Each pump ends with one of these codes and posts it to the queue, and run acts only on the
	 * first one taken.
	 */
	private static final int CLOSED = 0;
	private static final int DEACTIVATED = 1;
	private static final int OUTPUT_FAILED = 2;
	private static final int INPUT_FAILED = 3;
	private static final int INPUT_READ_FAILED = 4;

	private static final int BUFFER_SIZE = 4096;
	private static final long NANOS_PER_MILLI = 1_000_000L;

	private SolBridge() {
		// Utility holder, not instantiable
	}

	/**
	 * Bridges the console until either side gives up, then closes it.
	 *
	 * @param console payload exchanges with the BMC
	 * @param stdin declared input stream
	 * @param out declared output stream
	 * @param err declared error stream, for diagnostics
	 * @param escape terminal escape character, as a byte
	 * @param cooked whether the input is a terminal in canonical mode
	 * @param verbose whether per write timings are reported on the error stream
	 * @return process exit status
	 * @throws InterruptedException if the wait for either pump is interrupted
	 */
	static int run(SolConsole console, InputStream stdin, PrintStream out, PrintStream err, int escape,
			boolean cooked, boolean verbose) throws InterruptedException {
		// Each pump posts exactly one outcome. Whichever is taken first decides the exit status,
		// and the later one is never read.
		var outcome = new LinkedBlockingQueue<Integer>();
		// This holder lets the input thread hand back its read failure. It is written before that
		// thread posts its outcome, so it is visible once the outcome has been taken.
		var failure = new IOException[1];
		var stats = new Stats();
		daemon("ipmicli-sol-output", () -> outcome.add(pumpOutput(console, out, stats)));
		daemon("ipmicli-sol-input", () -> outcome.add(pumpInput(console, stdin, err, escape, cooked, failure, stats)));

		int first;
		long closing;
		try {
			first = outcome.take();
			// Timing starts when the first pump ends, so the report measures how long closing
			// takes.
			closing = System.nanoTime();
		} finally {
			// Whichever side ended first, the console is closed
			console.close();
		}

		var readFailure = failure[0];
		if (verbose) {
			var writes = stats.writes.get();
			// Mean time per write, for example 3 writes taking 30,000,000 ns in all give 10 ms.
			// With no writes 0 is reported rather than dividing by zero.
			IpmiCli.diagnostic(err, "SOL console closed in " + ((System.nanoTime() - closing) / NANOS_PER_MILLI) +
					" ms: " + writes + " write(s) and " + stats.bytesSent.get() + " byte(s) sent, acknowledged in " +
					(writes == 0 ? 0 : stats.ackNanos.get() / writes / NANOS_PER_MILLI) + " ms per write on average, " +
					stats.bytesReceived.get() + " byte(s) received");
		}
		// Failures on the BMC side give 70, failures of the local streams give 74, and a normal
		// close gives 0.
		switch (first) {
			case DEACTIVATED:
				IpmiCli.diagnostic(err, "the console was deactivated by the BMC");
				return IpmiCli.EX_SOFTWARE;
			case OUTPUT_FAILED:
				IpmiCli.diagnostic(err, "cannot write to standard output");
				return 74;
			case INPUT_FAILED:
				IpmiCli.diagnostic(err, "the BMC did not accept the input");
				return IpmiCli.EX_SOFTWARE;
			case INPUT_READ_FAILED:
				IpmiCli.diagnostic(err, "cannot read the input" +
						(readFailure == null ? "" : ": " + readFailure.getMessage()));
				return 74;
			default:
				return IpmiCli.EX_OK;
		}
	}

	private static void daemon(String name, Runnable task) {
		var thread = new Thread(task, name);
		// Daemon threads, so a pump still blocked, say on reading standard input, does not keep
		// the JVM alive after run returns.
		thread.setDaemon(true);
		thread.start();
	}

	private static int pumpOutput(SolConsole console, PrintStream out, Stats stats) {
		var buffer = new byte[BUFFER_SIZE];
		try {
			var input = console.input();
			for (int count; (count = input.read(buffer)) >= 0; ) {
				stats.bytesReceived.addAndGet(count);
				// Flushed per chunk so console output shows as soon as it arrives.
				out.write(buffer, 0, count);
				out.flush();
				if (out.checkError()) {
					// A PrintStream throws no exception on a failed write, so go and ask
					return OUTPUT_FAILED;
				}
			}
		} catch (IOException ignored) {
			// A dead transport looks the same as a deactivated console from here
		}
		// Whether the read ended normally or by an IOException, this separates a deactivation by
		// the BMC from a plain close.
		return console.deactivated() ? DEACTIVATED : CLOSED;
	}

	private static int pumpInput(SolConsole console, InputStream stdin, PrintStream err, int escape, boolean cooked,
			IOException[] failure, Stats stats) {
		var toBmc = console.output();
		var pending = new ByteArrayOutputStream();
		var buffer = new byte[BUFFER_SIZE];

		// Whether the next byte starts a line, and whether an escape character is held
		var atLineStart = true;
		var escapePending = false;
		// State of a cooked terminal, whose ENTER may read as the two bytes CR LF
		var afterCr = false;
		var swallowEnter = false;

		try {
			// The loop is left only by a return.
			for (int count; ; ) {
				try {
					count = stdin.read(buffer);
				} catch (IOException e) {
					// Kept so the diagnostic can tell why the input stopped
					failure[0] = e;
					return INPUT_READ_FAILED;
				}
				if (count < 0) {
					// A held escape character is sent as typed
					if (escapePending) {
						pending.write(escape);
						flush(pending, toBmc, stats);
					}
					return CLOSED;
				}
				for (int i = 0; i < count; i++) {
					// Masked to 0..255 so bytes above 0x7f compare with escape as unsigned values.
					var b = buffer[i] & 0xff;
					if (cooked) {
						// An ENTER, whether CR LF or LF, is sent as a single CR
						var lfOfCrLf = b == '\n' && afterCr;
						// Set from the byte as read, before an LF is mapped, so CR LF yields one
						// CR while a lone LF also yields one CR.
						afterCr = b == '\r';
						if (lfOfCrLf) {
							continue;
						}
						if (b == '\n') {
							b = '\r';
						}
						// The ENTER that completes an escape command is not sent
						var swallowed = swallowEnter && b == '\r';
						// The swallow applies only to the very next byte, and any other byte
						// cancels it.
						swallowEnter = false;
						if (swallowed) {
							continue;
						}
					}
					// A held escape character is resolved by this byte.
					if (escapePending) {
						escapePending = false;
						if (b == escape) {
							// The escape character itself: send one and carry on as though seen any other way
							pending.write(b);
							atLineStart = false;
							continue;
						}
						if (b == '.') {
							// Bytes typed before the escape still reach the BMC before the console
							// closes.
							flush(pending, toBmc, stats);
							return CLOSED;
						}
						if (b == 'B') {
							flush(pending, toBmc, stats);
							if (!console.invokeOperations(SolOperation.Break)) {
								return INPUT_FAILED;
							}
							// In cooked mode the ENTER that submitted the escape line is not sent
							// on.
							swallowEnter = cooked;
							continue;
						}
						if (b == '?') {
							// The help shows the escape character actually in use in place of ~.
							err.print(ESCAPE_HELP.replace('~', (char) escape));
							err.flush();
							swallowEnter = cooked;
							continue;
						}
						// Unknown: the two characters go to the BMC as typed
						pending.write(escape);
					} else if (atLineStart && b == escape) {
						escapePending = true;
						continue;
					}
					pending.write(b);
					// Either line ending starts a line
					atLineStart = b == '\r' || b == '\n';
				}
				// One write per chunk read, so in cooked mode a whole line usually goes to the BMC
				// as one write.
				flush(pending, toBmc, stats);
			}
		} catch (IOException e) {
			return INPUT_FAILED;
		}
	}

	private static void flush(ByteArrayOutputStream pending, OutputStream toBmc, Stats stats)
			throws IOException {
		// An empty buffer writes nothing, so the counters only count writes that carried bytes.
		if (pending.size() > 0) {
			var start = System.nanoTime();
			toBmc.write(pending.toByteArray());
			// The time spent blocked in write is what the report gives as acknowledgment time.
			stats.ackNanos.addAndGet(System.nanoTime() - start);
			stats.writes.incrementAndGet();
			// The size is read before the reset clears it.
			stats.bytesSent.addAndGet(pending.size());
			pending.reset();
		}
	}

	/** Counters shared between the two pumps and reported when verbose output is on. */
	private static final class Stats {
		/**
		 * These are atomic because the two pumps and run update and read them from different
		 * threads.
		 */
		private final AtomicLong writes = new AtomicLong();
		private final AtomicLong bytesSent = new AtomicLong();
		private final AtomicLong ackNanos = new AtomicLong();
		private final AtomicLong bytesReceived = new AtomicLong();
	}
}
