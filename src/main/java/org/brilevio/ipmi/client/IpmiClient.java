package org.brilevio.ipmi.client;

import static org.brilevio.ipmi.core.common.TypeConverter.byteToInt;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.brilevio.ipmi.core.api.async.ConnectionHandle;
import org.brilevio.ipmi.core.api.sol.SOLException;
import org.brilevio.ipmi.core.api.sol.SerialOverLan;
import org.brilevio.ipmi.core.api.sync.IpmiConnector;
import org.brilevio.ipmi.core.coding.commands.IpmiCommandCoder;
import org.brilevio.ipmi.core.coding.commands.PrivilegeLevel;
import org.brilevio.ipmi.core.coding.commands.ResponseData;
import org.brilevio.ipmi.core.coding.commands.app.GetDeviceId;
import org.brilevio.ipmi.core.coding.commands.app.SendMessage;
import org.brilevio.ipmi.core.coding.commands.chassis.ChassisControl;
import org.brilevio.ipmi.core.coding.commands.chassis.ChassisIdentify;
import org.brilevio.ipmi.core.coding.commands.chassis.GetChassisStatus;
import org.brilevio.ipmi.core.coding.commands.chassis.PowerCommand;
import org.brilevio.ipmi.core.coding.commands.payload.DeactivatePayload;
import org.brilevio.ipmi.core.coding.commands.payload.GetPayloadActivationStatus;
import org.brilevio.ipmi.core.coding.commands.payload.GetPayloadActivationStatusResponseData;
import org.brilevio.ipmi.core.coding.commands.payload.GetPayloadInstanceInfo;
import org.brilevio.ipmi.core.coding.commands.sdr.GetSdrRepositoryInfo;
import org.brilevio.ipmi.core.coding.commands.sdr.GetSdrRepositoryInfoResponseData;
import org.brilevio.ipmi.core.coding.commands.sdr.GetSensorReading;
import org.brilevio.ipmi.core.coding.commands.sdr.GetSensorReadingFactors;
import org.brilevio.ipmi.core.coding.commands.sdr.GetSensorReadingResponseData;
import org.brilevio.ipmi.core.coding.commands.sdr.record.AbstractSensorRecord;
import org.brilevio.ipmi.core.coding.commands.sdr.record.AddressType;
import org.brilevio.ipmi.core.coding.commands.sdr.record.CompactSensorRecord;
import org.brilevio.ipmi.core.coding.commands.sdr.record.FullSensorRecord;
import org.brilevio.ipmi.core.coding.commands.sdr.record.SensorRecord;
import org.brilevio.ipmi.core.coding.commands.session.AuthenticationException;
import org.brilevio.ipmi.core.coding.commands.session.GetChannelAuthenticationCapabilitiesResponseData;
import org.brilevio.ipmi.core.coding.commands.session.GetSessionInfo;
import org.brilevio.ipmi.core.coding.commands.session.GetSessionInfoResponseData;
import org.brilevio.ipmi.core.coding.commands.session.Rakp1;
import org.brilevio.ipmi.core.coding.commands.session.SetSessionPrivilegeLevel;
import org.brilevio.ipmi.core.coding.payload.CompletionCode;
import org.brilevio.ipmi.core.coding.payload.lan.IPMIException;
import org.brilevio.ipmi.core.coding.payload.lan.IpmiLanMessage;
import org.brilevio.ipmi.core.coding.payload.lan.NetworkFunction;
import org.brilevio.ipmi.core.coding.protocol.PayloadType;
import org.brilevio.ipmi.core.coding.security.CipherSuite;
import org.brilevio.ipmi.core.connection.ConnectionException;
import org.brilevio.ipmi.core.connection.Ipmi20UnsupportedException;
import org.brilevio.ipmi.core.connection.Session;
import org.brilevio.ipmi.core.connection.SessionException;

/**
 * A client for a Baseboard Management Controller (BMC), over one IPMI 2.0 (RMCP+) session.
 *
 * <p>Operations run one at a time on a thread owned by the client, each bounded by a deadline.
 */
@SuppressFBWarnings(
	value = "EI_EXPOSE_REP",
	justification = "The password char[] and BMC key byte[] are deliberately shared, not copied, so that the caller can wipe the only copy of the credentials"
)
public final class IpmiClient implements AutoCloseable {

	/**
	 * Default time allowed from an operation's submission to its completion.
	 */
	public static final Duration DEFAULT_TIMEOUT = Duration.ofMinutes(2);

	/**
	 * Default wait for the reply to a message sent by the client.
	 */
	public static final Duration DEFAULT_MESSAGE_TIMEOUT = Duration.ofSeconds(5);

	/**
	 * Default number of times a message is sent again when the BMC does not reply.
	 */
	public static final int DEFAULT_RETRIES = 3;

	/**
	 * Default period of the session keep-alive.
	 */
	public static final Duration DEFAULT_KEEP_ALIVE = Duration.ofSeconds(30);

	/**
	 * Standard suites tried in this order by default.
	 */
	private static final int[] DEFAULT_CIPHER_SUITES = { 17, 3, 8, 16, 2, 7, 12, 11 };
	/** Suites without an integrity algorithm: forgeable replies, refused at configuration. */
	private static final Set<Integer> SUITES_WITHOUT_INTEGRITY = new HashSet<>(Arrays.asList(0, 1, 6, 15));
	/** Highest standard cipher suite ID. */
	private static final int LAST_STANDARD_SUITE = 19;
	/** Upper bound of a UDP port. */
	private static final int MAX_PORT = 65_535;
	/** Grace given to the logout and to the worker's termination on close. */
	private static final long CLOSE_GRACE_MS = 1_000;

	private final String host;
	private final int port;
	private final String user;
	private final char[] password;
	private final byte[] bmcKey;
	private final PrivilegeLevel privilege;
	private final int[] cipherSuites;
	private final boolean discoverCipherSuite;
	/** The deadline of an operation, bounding the operation, not one message. */
	private final Duration timeout;
	/** The milliseconds given to the connector as the wait for a reply. */
	private final int messageTimeoutMs;
	private final int retries;
	/** The milliseconds given to the connector, 0 for no keep-alive. */
	private final long keepAliveMs;
	private final boolean sdrCache;

	private final ExecutorService worker;
	/** Guards the queuing of an operation against the close of the client. */
	private final Object submission = new Object();
	private boolean closed;
	/** The open SOL consoles, invalidated by the close and by a session drop. */
	private final List<SolConsole> consoles = new CopyOnWriteArrayList<>();
	/** The connector below the session, created on the worker at the first need. */
	private volatile IpmiConnector connector;
	/** The session of the client, present once an operation needed it. */
	private Link link;
	/** The cached Sensor Data Repository, when the cache is enabled. */
	private SdrRepository repository;

	private IpmiClient(Builder builder) {
		this.host = builder.host;
		this.port = builder.port;
		this.user = builder.user;
		this.password = builder.password;
		this.bmcKey = builder.bmcKey;
		this.privilege = builder.privilege;
		this.cipherSuites = builder.cipherSuites;
		this.discoverCipherSuite = builder.discoverCipherSuite;
		this.timeout = builder.timeout;
		// checkTimeout() bounds the value to Integer.MAX_VALUE milliseconds, so this cast never
		// overflows.
		this.messageTimeoutMs = (int) builder.messageTimeout.toMillis();
		this.retries = builder.retries;
		this.keepAliveMs = builder.keepAlive.toMillis();
		this.sdrCache = builder.sdrCache;
		// A daemon thread does not keep the JVM alive when a client is never closed.
		this.worker = Executors.newSingleThreadExecutor(runnable -> {
			Thread thread = new Thread(runnable, "ipmi-client-" + host);
			thread.setDaemon(true);
			return thread;
		});
	}

	/**
	 * Creates the configuration of a client.
	 *
	 * @param host host name or IP address of the BMC
	 * @return the configuration of the client
	 * @throws IllegalArgumentException if the {@code host} is missing
	 */
	public static Builder builder(String host) {
		return new Builder(host);
	}

	/**
	 * @return host name or IP address of the BMC, as provided to {@link #builder(String) }
	 */
	public String host() {
		return host;
	}

	/**
	 * Reads the capabilities of the BMC: the cipher suites it offers and its channel authentication
	 * capabilities.
	 *
	 * @return the capabilities of the BMC
	 */
	public BmcCapabilities capabilities() {
		// No session is needed: the capabilities are read before any login, on a connection of
		// their own.
		return run("capabilities", this.timeout, false, false, this::readCapabilities);
	}

	/**
	 * Reads the chassis status.
	 */
	public ChassisStatus chassisStatus() {
		return run("chassis status", this.timeout, true, true,
				() -> new ChassisStatus(this.link.send(new GetChassisStatus())));
	}

	/**
	 * Reads the device ID of the BMC.
	 */
	public DeviceId deviceId() {
		return run("device id", this.timeout, true, true, () -> new DeviceId(this.link.send(new GetDeviceId())));
	}

	/**
	 * Applies an action on the power of the system.
	 *
	 * @param command the action
	 * @throws IllegalStateException if a {@link PowerCommand#PowerCycle power cycle} is asked while the system is off
	 */
	public void chassisControl(PowerCommand command) {
		Objects.requireNonNull(command, "command");
		// This is not replayable: after a lost session, a power action is not sent again over a
		// new session.
		run("chassis control " + command, this.timeout, true, false, () -> {
			// Some BMCs power a system that is off up on a power cycle
			if (command == PowerCommand.PowerCycle
					&& !this.link.send(new GetChassisStatus()).isPowerOn()) {
				throw new IllegalStateException(
						"The system is off: a power cycle would power it up on some BMCs, use PowerUp to power it up");
			}
			// Sent once: a lost reply does not tell whether the BMC carried the command out
			return this.link.sendOnce(new ChassisControl(command));
		});
	}

	/**
	 * Turns the identification indicator of the chassis on for a given time.
	 *
	 * @param seconds time period for which the indicator is on
	 */
	public void chassisIdentify(int seconds) {
		ChassisIdentify command = new ChassisIdentify(seconds, false);
		run("chassis identify", this.timeout, true, false,
				() -> this.link.sendOnce(command));
	}

	/**
	 * Turns the identification indicator of the chassis on, until it is turned off.
	 *
	 * @see #chassisIdentify(int)
	 */
	public void chassisIdentifyForever() {
		run("chassis identify", this.timeout, true, false,
				() -> this.link.sendOnce(new ChassisIdentify(0, true)));
	}

	/**
	 * Starts a reading of the sensors of the BMC.
	 */
	public SensorsRequest sensors() {
		return new SensorsRequest(this);
	}

	/**
	 * Starts a reading of the Field Replaceable Units of the BMC.
	 */
	public FrusRequest frus() {
		return new FrusRequest(this);
	}

	/**
	 * Starts a reading of the System Event Log of the BMC.
	 */
	public SelRequest sel() {
		return new SelRequest(this);
	}

	/**
	 * Sends an IPMI command to the BMC over the session, within the timeout of the client.
	 *
	 * @param <R> type of the reply
	 * @param command the command
	 * @return the reply to the command
	 */
	public <R extends ResponseData> R send(IpmiCommandCoder<R> command) {
		return send(command, null);
	}

	/**
	 * Sends an IPMI command to the BMC over the session.
	 *
	 * @param deadline deadline of the operation, or {@code null} for the timeout of the client
	 */
	<R extends ResponseData> R send(IpmiCommandCoder<R> command, Duration deadline) {
		Objects.requireNonNull(command, "command");
		// An arbitrary command is not replayed, because the client cannot tell whether it has side
		// effects.
		return run(command.getClass().getSimpleName(), deadline, true, false, () -> this.link.send(command));
	}

	/**
	 * Starts a raw exchange with the BMC.
	 *
	 * @param networkFunction the network function of the command
	 * @param command the command code
	 * @return starter of a raw exchange
	 */
	public RawRequest raw(int networkFunction, int command) {
		return new RawRequest(this, networkFunction, command);
	}

	/**
	 * Starts a Serial over LAN console with the BMC.
	 *
	 * @return starter of a SOL console
	 */
	public SolRequest sol() {
		return new SolRequest(this);
	}

	/**
	 * Closes the session and stops the worker of the client.
	 */
	@Override
	public void close() {
		Future<?> logout;
		synchronized (this.submission) {
			if (this.closed) {
				return;
			}
			this.closed = true;
			// The close flag is set and the logout is queued under the same lock as run(). No
			// operation can be queued after the logout, and the logout runs after any operation
			// already queued.
			logout = this.worker.submit(this::logout);
		}
		boolean interrupted = false;
		try {
			// The logout sends one message with no retries, so the message timeout plus the grace
			// is enough. The sum is computed as a long.
			logout.get(this.messageTimeoutMs + CLOSE_GRACE_MS, TimeUnit.MILLISECONDS);
		} catch (TimeoutException e) {
			logout.cancel(true);
		} catch (InterruptedException e) {
			logout.cancel(true);
			interrupted = true;
		} catch (ExecutionException ignored) {
			// A failed logout does not prevent the close
		}
		// This interrupts the worker if it is still busy, for example with an operation whose
		// caller gave up or with a cancelled logout.
		this.worker.shutdownNow();
		try {
			if (!this.worker.awaitTermination(CLOSE_GRACE_MS, TimeUnit.MILLISECONDS)) {
				interrupted = interrupted || Thread.currentThread().isInterrupted();
			}
		} catch (InterruptedException e) {
			interrupted = true;
		}
		// The connector is released here again because a cancelled logout may never have reached
		// its finally block. A second call does nothing.
		releaseConnector();
		if (interrupted) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Invalidates the consoles and tears down the connector.
	 */
	private synchronized void releaseConnector() {
		// This is synchronized because it runs both on the worker, at the end of the logout, and
		// on the closing thread. It clears the fields, so it can be called more than once.
		this.link = null;
		for (SolConsole console : this.consoles) {
			console.invalidate();
		}
		this.consoles.clear();
		if (this.connector != null) {
			this.connector.tearDown();
			this.connector = null;
		}
	}

	/**
	 * Reads the selected sensors of the BMC.
	 */
	SensorList readSensors(BiPredicate<AbstractSensorRecord, String> selection, Duration deadline) {
		return run("sensors", deadline, true, true, () -> {
			SensorCursor cursor = new SensorCursor(repository(), selection);
			List<Sensor> sensors = new ArrayList<>();
			for (Sensor sensor = cursor.next(); sensor != null; sensor = cursor.next()) {
				sensors.add(sensor);
			}
			return new SensorList(sensors, cursor.skippedRecords);
		});
	}

	/**
	 * Streams the selected sensors of the BMC, each one read when the stream asks for it.
	 */
	Stream<Sensor> streamSensors(
			BiPredicate<AbstractSensorRecord, String> selection,
			Duration deadline,
			Consumer<SkippedRecord> onSkippedRecord) {
		// The cursor is built on the worker, because it needs the session and the repository.
		// Skipped records are reported before the first sensor is read.
		SensorCursor cursor = run("sensors", deadline, true, true, () -> new SensorCursor(repository(), selection));
		cursor.skippedRecords.forEach(onSkippedRecord);
		return stream("sensors", deadline, cursor);
	}

	/**
	 * Streams the elements of a cursor, each one read on the worker as an operation of its own.
	 */
	private <T> Stream<T> stream(String operation, Duration deadline, Cursor<T> cursor) {
		AtomicBoolean ended = new AtomicBoolean();
		// The size is unknown, so Long.MAX_VALUE is given, and trySplit() refuses to split because
		// the worker reads one element at a time.
		Spliterator<T> spliterator = new Spliterators.AbstractSpliterator<T>(
				Long.MAX_VALUE, Spliterator.ORDERED | Spliterator.NONNULL | Spliterator.IMMUTABLE) {

			@Override
			public boolean tryAdvance(Consumer<? super T> action) {
				if (ended.get()) {
					return false;
				}
				// Each element is read as an operation of its own, with the full deadline. A slow
				// stream therefore does not time out as a whole.
				T element = run(operation, deadline, true, true, cursor::next);
				if (element == null) {
					ended.set(true);
					return false;
				}
				// Spares a further operation once the cursor knows it has no more elements
				if (cursor.exhausted()) {
					ended.set(true);
				}
				action.accept(element);
				return true;
			}

			@Override
			public Spliterator<T> trySplit() {
				return null;
			}
		};
		// Closing the stream prevents any later tryAdvance from reaching the BMC.
		return StreamSupport.stream(spliterator, false).onClose(() -> ended.set(true));
	}

	/**
	 * Reads an instance of a sensor. Failures of the reading are kept in the {@link Sensor}, except a lost
	 * session or connection, which are thrown.
	 *
	 * <p>An owner behind the BMC that does not reply is added to {@code silentOwners}, so that its other
	 * sensors are not read.
	 */
	private Sensor readSensor(AbstractSensorRecord record, int instance, Set<Integer> silentOwners) {
		// Sensors owned by system software have no reading to ask for, so no command is sent.
		if (record.getAddressType() == AddressType.SystemSoftwareId) {
			// The owner ID is shown as the shifted 7-bit ID with bit 0 set. For example, 41h is
			// shown as 83h.
			return Sensor.of(
					record,
					instance,
					null,
					null,
					String.format(
							"The sensor belongs to system software (owner ID %02Xh), not to a controller: it has no reading",
							ownerAddress(record) | 1));
		}
		boolean bridged = isBridged(record);
		// Identifies the owner by channel, address and LUN
		int owner =
				byteToInt(record.getChannelNumber()) << 10 | ownerAddress(record) << 2 | byteToInt(record.getSensorOwnerLun());
		// The owner key packs channel, address and LUN as channel << 10 | address << 2 | LUN. The
		// address is even and at most FEh, so it fits in bits 2 to 9, and the LUN fits in bits 0
		// and 1. For example, channel 1, owner ID 2Ch and LUN 1 give 1024 + (58h << 2) + 1 = 1377.
		if (bridged && silentOwners.contains(owner)) {
			return Sensor.of(record, instance, null, null, "No reply from " + describeOwner(record) + " through the BMC");
		}
		// The instance is added to the record's first sensor number. The cursor keeps the sum at
		// 255 or below.
		int number = byteToInt(record.getSensorNumber()) + instance;
		int lun = byteToInt(record.getSensorOwnerLun());
		GetSensorReadingResponseData reading = null;
		try {
			reading = sendToOwner(record, new GetSensorReading(number, lun));
			// Non-linear analog sensors need the factors of their current reading
			if (record instanceof FullSensorRecord
					&& ((FullSensorRecord) record).isNonLinear()
					&& ((FullSensorRecord) record).hasAnalogReading()
					&& Sensor.isValid(reading)) {
				// The factors depend on the raw reading, so the reading must be valid before they
				// are asked for.
				int raw = reading.getPlainSensorReading();
				return Sensor.of(
						record,
						instance,
						reading,
						sendToOwner(record, new GetSensorReadingFactors(number, raw, lun)).getFactors(),
						null);
			}
			return Sensor.of(record, instance, reading, null, null);
		} catch (IpmiCompletionCodeException e) {
			// Only a bridged command gets the SendMessage meaning of the completion code. A code
			// without that meaning is described by the IPMIException itself.
			String meaning = bridged ? SendMessage.describeCompletionCode(e.rawCompletionCode()) : null;
			return Sensor.of(
					record,
					instance,
					reading,
					null,
					(reading == null ? "Get Sensor Reading" : "Get Sensor Reading Factors")
							+ (bridged ? " through the BMC to " + describeOwner(record) : "")
							+ " failed: "
							+ (meaning == null
									? ((IPMIException) e.getCause()).describe()
									: IPMIException.describe(meaning, e.rawCompletionCode())));
		} catch (IpmiTimeoutException e) {
			// A silent owner behind a BMC that still answers does not end the read
			if (bridged && !this.link.lost) {
				// The owner is marked silent only when Get Sensor Reading itself got no reply. An
				// owner that answered the reading but not the factors may still answer for its
				// other sensors.
				if (reading == null) {
					silentOwners.add(owner);
				}
				return Sensor.of(
						record,
						instance,
						reading,
						null,
						"No reply from " + describeOwner(record) + " through the BMC"
								+ (reading == null ? "" : " to Get Sensor Reading Factors"));
			}
			throw e;
		} catch (IpmiConnectionException e) {
			// A closed connection must end the operation rather than be stored in one sensor, so
			// that perform() can replay the read over a new session.
			throw e;
		} catch (IpmiClientException e) {
			return Sensor.of(record, instance, reading, null, e.getMessage());
		}
	}

	/**
	 * Sends a command to the owner of a sensor, through {@link SendMessage} when the owner is behind the BMC.
	 */
	private <R extends ResponseData> R sendToOwner(AbstractSensorRecord record, IpmiCommandCoder<R> command) {
		return isBridged(record)
				? this.link.send(new SendMessage<>(
						byteToInt(record.getChannelNumber()), ownerAddress(record), command))
				: this.link.send(command);
	}

	/**
	 * Tells whether the owner of a sensor is another controller than the BMC (address 20h on channel 0).
	 */
	private static boolean isBridged(AbstractSensorRecord record) {
		// A bridged owner is any owner other than address 20h on channel 0.
		return ownerAddress(record) != IpmiLanMessage.BMC_ADDRESS
				|| record.getChannelNumber() != 0;
	}

	/** Slave address of the owner of a sensor. */
	private static int ownerAddress(AbstractSensorRecord record) {
		// Bit 7 of the owner ID is masked off and the 7-bit ID is shifted into a slave address.
		// For example, 10h gives 20h, which is the BMC, and 90h also gives 20h.
		return (byteToInt(record.getSensorOwnerId()) & 0x7f) << 1;
	}

	private static String describeOwner(AbstractSensorRecord record) {
		return String.format(
						"the controller at %02Xh on channel %d",
						ownerAddress(record), record.getChannelNumber())
				+ (record.getSensorOwnerLun() == 0 ? "" : ", LUN " + record.getSensorOwnerLun());
	}

	/**
	 * Reads the selected Field Replaceable Units of the BMC.
	 */
	FruList readFrus(Set<Integer> ids, Duration deadline) {
		return run("FRUs", deadline, true, true, () -> {
			SdrRepository sdr = repository();
			FruReader reader = new FruReader(sdr.records(), ids);
			List<Fru> frus = new ArrayList<>();
			for (Fru fru = reader.next(this.link); fru != null; fru = reader.next(this.link)) {
				frus.add(fru);
			}
			return new FruList(frus, sdr.skippedRecords());
		});
	}

	/**
	 * Streams the selected Field Replaceable Units of the BMC, each one read when the stream asks for it.
	 */
	Stream<Fru> streamFrus(Set<Integer> ids, Duration deadline, Consumer<SkippedRecord> onSkippedRecord) {
		SdrRepository sdr = run("FRUs", deadline, true, true, this::repository);
		sdr.skippedRecords().forEach(onSkippedRecord);
		FruReader reader = new FruReader(sdr.records(), ids);
		return stream("FRUs", deadline, new Cursor<Fru>() {
			@Override
			public Fru next() {
				// The link is read on every call, because a replay between elements may have
				// replaced the session.
				return reader.next(IpmiClient.this.link);
			}

			@Override
			public boolean exhausted() {
				return reader.exhausted();
			}
		});
	}

	/**
	 * Fails the current read when the worker was interrupted, as it is at the deadline of the caller.
	 */
	static void failIfInterrupted(String what) {
		// The worker is interrupted when the caller's deadline passes; checking here stops a long
		// read between commands.
		if (Thread.currentThread().isInterrupted()) {
			throw new IpmiClientException(
					"The read of " + what + " was given up at the deadline of its caller");
		}
	}

	/**
	 * Reads the System Event Log of the BMC.
	 */
	SelEntryList readSel(int since, SelEntry sinceEntry, Duration deadline) {
		return run("SEL", deadline, true, true, () -> SelReader.read(this.link, this.host, since, sinceEntry));
	}

	/**
	 * Streams the System Event Log of the BMC, each entry read when the stream asks for it.
	 */
	Stream<SelEntry> streamSel(int since, SelEntry sinceEntry, Duration deadline) {
		SelReader reader = run("SEL", deadline, true, true, () -> SelReader.open(this.link, since, sinceEntry));
		return stream("SEL", deadline, new Cursor<SelEntry>() {
			@Override
			public SelEntry next() {
				SelEntry entry = reader.next(IpmiClient.this.link);
				// The check runs after each read, so the stream fails as soon as the log is seen
				// to change.
				if (reader.changed()) {
					throw new IpmiClientException("The System Event Log of " + IpmiClient.this.host
							+ " changed while it was streamed: it was erased, or an entry named as the next one is not there any more");
				}
				return entry;
			}

			@Override
			public boolean exhausted() {
				return reader.exhausted();
			}
		});
	}

	/**
	 * Opens a SOL console.
	 */
	SolConsole openSol(Duration deadline) {
		return run("SOL console", deadline, true, false, () -> {
			try {
				SolConsole console = new SolConsole(activateSol(), this.consoles::remove);
				this.consoles.add(console);
				return console;
			} catch (SOLException e) {
				throw translateSol(e);
			} catch (SessionException e) {
				// A SessionException wrapping another one is a failed handshake on the payload
				// port, reported like the main login.
				if (e.getCause() instanceof SessionException) {
					throw translateHandshake((SessionException) e.getCause());
				}
				throw new IpmiConnectionException("Cannot open the session of the SOL payload port of "
						+ this.host + ": " + e.getMessage(), e);
			}
		});
	}

	private IpmiClientException translateSol(SOLException e) {
		IpmiCommandCoder<?> command = e.getCommand();
		IpmiClientException translated;
		if (command != null && e.getCause() instanceof IPMIException) {
			translated = new IpmiCompletionCodeException(command, (IPMIException) e.getCause());
		} else if (command != null && e.getCause() instanceof ConnectionException) {
			String name = command.getClass().getSimpleName();
			// Handles are compared by identity: a failure on the session's own connection means
			// the session is lost, while a failure elsewhere only concerns the SOL payload port.
			if (e.getConnectionHandle() == this.link.handle) {
				// No reply on the connection of the session: the session is lost
				this.link.lost = true;
				translated = new IpmiTimeoutException("No reply from " + this.host + " to " + name + " after "
						+ this.link.tries + " tries: the session is lost", e);
			} else {
				translated = new IpmiTimeoutException("No reply from " + this.host + " to " + name
						+ " on the SOL payload port after " + this.link.tries + " tries", e);
			}
		} else {
			translated =
					new IpmiClientException("Cannot open the SOL console of " + this.host + ": " + e.getMessage(), e);
		}
		// Errors kept as suppressed on the SOL failure, for example during the reclaim, are
		// carried over to the translated exception.
		for (Throwable suppressed : e.getSuppressed()) {
			translated.addSuppressed(suppressed);
		}
		return translated;
	}

	/**
	 * Activates the SOL payload over the session, raising the privilege of the session when the BMC
	 * asks for more, and reclaiming once an instance left by a stale session.
	 */
	private SerialOverLan activateSol() throws SOLException, SessionException {
		boolean reclaimed = false;
		// This loop ends because raise() fails once Administrator or the ceiling is reached, and
		// the reclaim is tried only once.
		for (;;) {
			try {
				return new SerialOverLan(this.link.connector, this.link.session, this.link.level, this.link.level);
			} catch (SOLException e) {
				if (e.getConnectionHandle() == this.link.handle
						&& e.getCause() instanceof IPMIException
						&& ((IPMIException) e.getCause()).getCompletionCode() == CompletionCode.InsufficientPrivilege
						&& this.link.raise()) {
					continue;
				}
				// A reclaim is attempted only for a failure without a cause, and at most once per
				// activation.
				if (!reclaimed && e.getCause() == null && reclaimStaleSol(e)) {
					reclaimed = true;
					continue;
				}
				throw e;
			}
		}
	}

	/**
	 * Deactivates a SOL instance held by a session that does not exist any more.
	 *
	 * @return whether activating the SOL payload again may succeed
	 * @throws SOLException if the SOL payload is held by a live session
	 */
	private boolean reclaimStaleSol(SOLException failure) throws SOLException {
		GetPayloadActivationStatusResponseData status = this.link.send(new GetPayloadActivationStatus(PayloadType.Sol));
		Set<Integer> free = new HashSet<>();
		for (Byte instance : status.getAvailableInstances()) {
			free.add(byteToInt(instance));
		}
		// The sessions of this client, whose instances are never reclaimed
		Set<Integer> own = new HashSet<>();
		// IDs of this client's own sessions. Their instances are never deactivated, even when the
		// BMC reports them as stale.
		own.add(this.link.session.getManagedSystemSessionId());
		for (SolConsole console : this.consoles) {
			own.add(console.sessionId());
		}
		boolean heldByThisClient = false;
		StringBuilder holders = new StringBuilder();
		// SOL instances are numbered from 1 to the capacity. Free instances are skipped.
		for (int instance = 1; instance <= status.getInstanceCapacity(); instance++) {
			if (free.contains(instance)) {
				continue;
			}
			int holder = this.link.send(new GetPayloadInstanceInfo(PayloadType.Sol, instance))
					.getSessionId();
			// A holder ID of 0 is never counted as one of this client's sessions; it is handled as
			// stale below.
			if (holder != 0 && own.contains(holder)) {
				heldByThisClient = true;
				continue;
			}
			GetSessionInfoResponseData session;
			try {
				session = this.link.send(new GetSessionInfo(holder));
			} catch (IpmiCompletionCodeException e) {
				// These two codes are taken to mean the holder's session does not exist. Any other
				// refusal ends the reclaim.
				if (e.completionCode() != CompletionCode.DataNotPresent
						&& e.completionCode() != CompletionCode.InvalidData) {
					throw e;
				}
				session = null;
			}
			if (holder == 0 || session == null || !session.isSessionFound()) {
				// Checks again that the instance is still held by the same session before deactivating it
				if (this.link
						.send(new GetPayloadInstanceInfo(PayloadType.Sol, instance))
						.getSessionId()
						!= holder) {
					return true;
				}
				this.link.send(new DeactivatePayload(PayloadType.Sol, instance));
				// Only one instance is deactivated per reclaim; activateSol() then tries again.
				return true;
			}
			holders.append(holders.length() == 0 ? "" : ", ")
					.append(String.format("instance %d by session %08Xh", instance, holder))
					.append(" (user ID ")
					.append(session.getUserId())
					.append(", privilege ")
					.append(session.getPrivilegeLevel())
					.append(')');
		}
		if (holders.length() == 0) {
			// Every held instance belongs to this client and none is free, so the caller is asked
			// to close a console instead of being given the BMC's error.
			if (free.isEmpty() && heldByThisClient) {
				throw new SOLException(
						"The SOL payload is held by a console this client already opened: close it first", failure);
			}
			// Returning false makes activateSol() rethrow the original failure.
			return !free.isEmpty();
		}
		throw new SOLException("The SOL payload is in use by another session: " + holders, failure);
	}

	/**
	 * The Sensor Data Repository of the BMC, from the cache when it is still current.
	 */
	private SdrRepository repository() {
		GetSdrRepositoryInfoResponseData info;
		try {
			// A refused Get SDR Repository Info leaves the info null. It is not an error.
			info = this.link.send(new GetSdrRepositoryInfo());
		} catch (IpmiCompletionCodeException e) {
			info = null;
		}
		if (this.sdrCache && this.repository != null && this.repository.isCurrent(info)) {
			return this.repository;
		}
		// The BMC is walked as a device holding only device SDRs only when the repository info was
		// refused and Get Device ID confirms this.
		SdrRepository walked = info == null && holdsDeviceSdrsOnly()
				? SdrWalker.walkDevice(this.link)
				: SdrWalker.walk(this.link, info);
		// With the cache disabled, no repository is kept between operations.
		this.repository = this.sdrCache ? walked : null;
		return walked;
	}

	/**
	 * Tells whether the BMC is a sensor device that holds device SDRs and no SDR repository.
	 */
	private boolean holdsDeviceSdrsOnly() {
		DeviceId id;
		try {
			id = new DeviceId(this.link.send(new GetDeviceId()));
		} catch (IpmiCompletionCodeException e) {
			// A refused Get Device ID falls back to the normal repository walk.
			return false;
		}
		Set<DeviceFunction> functions = id.functions();
		return id.providesDeviceSdrs()
				&& functions.contains(DeviceFunction.SENSOR_DEVICE)
				&& !functions.contains(DeviceFunction.SDR_REPOSITORY_DEVICE);
	}

	private BmcCapabilities readCapabilities() throws Exception {
		// This connection is separate from the session's connection and is closed even on failure,
		// so the link is not touched.
		IpmiConnector ipmiConnector = connector();
		ConnectionHandle handle = ipmiConnector.createConnection(resolve(), this.port);
		try {
			List<CipherSuite> suites = ipmiConnector.getAvailableCipherSuites(handle);
			GetChannelAuthenticationCapabilitiesResponseData data = ipmiConnector.getChannelAuthenticationCapabilities(
					handle, CipherSuite.getEmpty(), this.privilege);
			return new BmcCapabilities(data, suites);
		} catch (Exception e) {
			throw translateHandshake(e);
		} finally {
			ipmiConnector.closeConnection(handle);
		}
	}

	/**
	 * Runs an operation on the worker and waits for it until its deadline.
	 */
	private <T> T run(
			String operation, Duration deadline, boolean needsSession, boolean replayable, Callable<T> task) {
		Duration limit = deadline == null ? this.timeout : deadline;
		Future<T> future;
		// The closed check and the submit are atomic with respect to close(), which sets the flag
		// under the same lock.
		synchronized (this.submission) {
			if (this.closed) {
				throw new IllegalStateException("The client of " + this.host + " is closed");
			}
			try {
				future = this.worker.submit(() -> perform(needsSession, replayable, task));
			} catch (RejectedExecutionException e) {
				throw new IllegalStateException("The client of " + this.host + " is closed", e);
			}
		}
		try {
			// The deadline counts from submission, so the time spent queued behind another
			// operation uses part of it.
			return future.get(limit.toMillis(), TimeUnit.MILLISECONDS);
		} catch (TimeoutException e) {
			// Cancelling with interruption makes the worker drop the session in perform() and
			// makes the readers stop at failIfInterrupted().
			future.cancel(true);
			throw new IpmiTimeoutException(
					"The " + operation + " operation on " + this.host + " did not complete within " + limit);
		} catch (InterruptedException e) {
			future.cancel(true);
			Thread.currentThread().interrupt();
			throw new IpmiClientException(
					"Interrupted while waiting for the " + operation + " operation on " + this.host, e);
		} catch (ExecutionException e) {
			throw unwrap(e.getCause());
		}
	}

	private static RuntimeException unwrap(Throwable cause) {
		if (cause instanceof RuntimeException) {
			return (RuntimeException) cause;
		}
		// Errors are rethrown as they are, so the return value is never an Error.
		if (cause instanceof Error) {
			throw (Error) cause;
		}
		// Checked exceptions from the task are wrapped so that callers only see unchecked ones.
		return new IpmiClientException(cause.getMessage(), cause);
	}

	/**
	 * Runs an operation on the worker, opening the session first when needed. A replayable operation
	 * whose session was lost is run once more over a new session.
	 */
	private <T> T perform(boolean needsSession, boolean replayable, Callable<T> task) throws Exception {
		if (!needsSession) {
			return task.call();
		}
		try {
			session();
			return task.call();
		} catch (Exception e) {
			// An interrupted operation leaves the session in an unknown state
			if (Thread.currentThread().isInterrupted() || e instanceof InterruptedException) {
				// The worker was interrupted at the caller's deadline. A reply that arrives late
				// could be taken for the reply to a later command, so the session is closed.
				dropSession();
				throw e;
			}
			// The operation is replayed at most once. A failure of the replay, or of the new
			// session, reaches the caller.
			if (replayable && this.link != null && this.link.lost) {
				dropSession();
				session();
				return task.call();
			}
			throw e;
		}
	}

	/**
	 * Makes sure a session is open, checking a suspect session and replacing a lost one.
	 */
	private void session() throws Exception {
		// A single Get Device ID decides whether the session survived. If it gets no reply, that
		// send marks the link lost, and the lost check below then drops it.
		if (this.link != null && this.link.suspect) {
			// A command sent once got no reply: checks whether the session still answers
			this.link.suspect = false;
			try {
				this.link.send(new GetDeviceId());
			} catch (IpmiClientException e) {
				// Any other failure of the check is swallowed: its effect is in link.lost, read
				// just below.
				if (Thread.currentThread().isInterrupted()) {
					throw e;
				}
			}
		}
		if (this.link != null && this.link.lost) {
			dropSession();
		}
		if (this.link == null) {
			if (this.user == null) {
				throw new IllegalStateException("The operation needs a session: "
						+ "give credentials(user, password) to the builder of the client");
			}
			this.link = Link.open(this, connector(), resolve());
		}
	}

	/**
	 * Closes the connection of the session and invalidates the consoles that use it.
	 */
	private void dropSession() {
		if (this.link == null) {
			return;
		}
		ConnectionHandle dropped = this.link.handle;
		// The connection is closed before the link is cleared, while its handle is still known.
		this.connector.closeConnection(dropped);
		this.link = null;
		// The list is copy-on-write, so removing consoles while iterating over it is allowed.
		for (SolConsole console : this.consoles) {
			if (console.usesConnection(dropped)) {
				console.invalidate();
				this.consoles.remove(console);
			}
		}
	}

	/**
	 * Creates the connector on the first demand.
	 */
	private IpmiConnector connector() throws IOException {
		// The connector is created on the worker, on the first operation that needs it, and never
		// on the builder's thread.
		if (this.connector == null) {
			this.connector = new IpmiConnector(0, this.keepAliveMs);
			this.connector.setTimeout(this.messageTimeoutMs);
			this.connector.setRetries(this.retries);
		}
		return this.connector;
	}

	private InetAddress resolve() {
		try {
			return InetAddress.getByName(this.host);
		} catch (UnknownHostException e) {
			throw new IpmiConnectionException("Unknown host " + this.host, e);
		}
	}

	/**
	 * Closes the session, if it is not lost, then releases the connector.
	 */
	private void logout() {
		try {
			if (this.link != null && !this.link.lost) {
				// A single try: the client is closing
				this.connector.setRetries(0);
				this.connector.closeSession(this.link.handle);
			}
		} catch (Exception e) {
			// A failed logout does not stop the close; only the interrupt is kept.
			if (e instanceof InterruptedException) {
				Thread.currentThread().interrupt();
			}
		} finally {
			// The connector is released even when the logout fails or is interrupted.
			releaseConnector();
		}
	}

	private IpmiClientException translateHandshake(Exception e) {
		// An exception already translated, such as one from chooseCipherSuite(), is returned
		// unchanged.
		if (e instanceof IpmiClientException) {
			return (IpmiClientException) e;
		}
		if (e instanceof AuthenticationException) {
			return new IpmiAuthenticationException("The BMC " + this.host + " refused the login of " + this.user
					+ ": wrong password or BMC key (" + e.getMessage() + ")", e);
		}
		if (e instanceof SessionException && e.getCause() instanceof IPMIException) {
			// The BMC refused the privilege level of the session
			IPMIException refusal = (IPMIException) e.getCause();
			// A MaximumAvailable session is opened at User, so the refusal is reported for User.
			PrivilegeLevel level = this.privilege == PrivilegeLevel.MaximumAvailable
					? PrivilegeLevel.User
					: this.privilege;
			int code = refusal.getRawCode();
			if (code == 0x80
					|| code == 0x81
					|| isAuthenticationCode(refusal.getCompletionCode())) {
				return new IpmiAuthenticationException(
						"The BMC " + this.host + " refused the " + level + " privilege to " + this.user
								+ ": " + SetSessionPrivilegeLevel.describeRefusal(refusal),
						refusal.getCompletionCode(),
						e);
			}
			return new IpmiClientException("The BMC " + this.host
					+ " could not set the session to the " + level
					+ " privilege: " + SetSessionPrivilegeLevel.describeRefusal(refusal), e);
		}
		if (e instanceof IPMIException) {
			CompletionCode code = ((IPMIException) e).getCompletionCode();
			if (isAuthenticationCode(code)) {
				return new IpmiAuthenticationException(
						"The BMC " + this.host + " refused the login of " + this.user + ": "
								+ code.getMessage(),
						code,
						e);
			}
			return new IpmiClientException(
					"The BMC " + this.host + " refused the session: " + code.getMessage(), e);
		}
		if (e instanceof Ipmi20UnsupportedException) {
			return new IpmiClientException(
					"The BMC " + this.host + " does not support IPMI 2.0 / RMCP+:"
							+ " its reply to Get Channel Authentication Capabilities"
							+ " reports no IPMI v2.0 connections",
					e);
		}
		if (e instanceof ConnectionException) {
			// The number of tries is the first send plus the retries.
			return new IpmiConnectionException(
					"No reply from " + this.host + ":" + this.port + " to the session setup after "
							+ (this.retries + 1) + " tries: wrong host, UDP port " + this.port
							+ " filtered, or IPMI over LAN disabled (" + e.getMessage() + ")",
					e);
		}
		if (e instanceof IOException) {
			return new IpmiConnectionException(
					"Cannot connect to " + this.host + ":" + this.port + ": " + e.getMessage(), e);
		}
		// The interrupt flag is restored because the exception is converted and not rethrown.
		if (e instanceof InterruptedException) {
			Thread.currentThread().interrupt();
			return new IpmiClientException("Interrupted while opening the session with " + this.host, e);
		}
		return new IpmiClientException("Cannot open the session with " + this.host + ": " + e.getMessage(), e);
	}

	/** Completion codes that mean the credentials or the privilege were refused. */
	private static boolean isAuthenticationCode(CompletionCode code) {
		switch (code) {
			case UnauthorizedName:
			case UnauthorizedRole:
			case InvalidRole:
			case InsufficientResourcesForRole:
			case UnauthorizedGuid:
			case InvalidIntegrityCheckValue:
			case InvalidNameLength:
			case InsufficientPrivilege:
				return true;
			default:
				return false;
		}
	}

	/**
	 * Encodes a password in UTF-8, wiping the intermediate buffer.
	 */
	static byte[] encode(char[] password) {
		if (password == null) {
			return null;
		}
		// CharBuffer.wrap shares the password array instead of copying it, so no String copy of
		// the password is made.
		ByteBuffer buffer = StandardCharsets.UTF_8.encode(CharBuffer.wrap(password));
		// The encoder's array can be longer than its content, so only the bytes up to the limit
		// are copied.
		byte[] bytes = Arrays.copyOf(buffer.array(), buffer.limit());
		Arrays.fill(buffer.array(), (byte) 0);
		return bytes;
	}

	/**
	 * Checks that a duration is at least one millisecond and fits in an {@code int} of milliseconds.
	 */
	static Duration checkTimeout(Duration duration, String name) {
		Objects.requireNonNull(duration, name);
		// Durations are truncated to milliseconds, so anything below one millisecond, such as 999
		// µs, counts as 0 and is refused.
		if (duration.isNegative() || duration.toMillis() == 0) {
			throw new IllegalArgumentException(
					name + " must be at least one millisecond: " + duration);
		}
		// The message timeout is stored as an int of milliseconds.
		if (duration.toMillis() > Integer.MAX_VALUE) {
			throw new IllegalArgumentException(name + " is too long: " + duration);
		}
		return duration;
	}

	/**
	 * Chooses the first suite of the preference that the BMC offers.
	 *
	 * @throws IpmiClientException if the BMC offers none of the preferred suites
	 */
	static CipherSuite chooseCipherSuite(List<CipherSuite> offered, int[] preference, String host) {
		if (offered != null) {
			// The preference order wins over the BMC's order. For example, a preference of {17, 3}
			// with [3, 17] offered chooses 17.
			for (int id : preference) {
				for (CipherSuite suite : offered) {
					if (suite.getId() == id) {
						return suite;
					}
				}
			}
		}
		// A null list from the BMC is treated like an offer of no preferred suite.
		throw new IpmiClientException("The BMC " + host
				+ " offers none of the cipher suites " + Arrays.toString(preference)
				+ " (offered: " + CipherSuite.listIds(offered) + ")");
	}

	/** Reads the elements of a stream one at a time. */
	private interface Cursor<T> {
		/**
		 * Reads the next element.
		 *
		 * @return the next element, or {@code null} when there is no more
		 */
		T next() throws Exception;

		/** Tells whether all the elements were read. */
		boolean exhausted();
	}

	/**
	 * Cursor over the selected sensor instances of a Sensor Data Repository.
	 */
	@SuppressFBWarnings(
			value = "AT_NONATOMIC_OPERATIONS_ON_SHARED_VARIABLE",
			justification = "One thread at a time: the worker in next(), the caller in exhausted() once the worker's task completed, which the Future orders")
	private final class SensorCursor implements Cursor<Sensor> {
		/**
		 * Records and instances are parallel lists: entry i of each describes the same sensor
		 * instance, and a record appears once per selected instance.
		 */
		private final List<AbstractSensorRecord> records = new ArrayList<>();

		private final List<Integer> instances = new ArrayList<>();

		private final List<SkippedRecord> skippedRecords;
		/** Owners behind the BMC that did not reply. */
		private final Set<Integer> silentOwners = new HashSet<>();

		/** Index of the next instance to read. */
		private int position;

		SensorCursor(SdrRepository sdr, BiPredicate<AbstractSensorRecord, String> selection) {
			this.skippedRecords = sdr.skippedRecords();
			for (SensorRecord record : sdr.records()) {
				if (!(record instanceof FullSensorRecord) && !(record instanceof CompactSensorRecord)) {
					continue;
				}
				AbstractSensorRecord sensorRecord = (AbstractSensorRecord) record;
				int first = byteToInt(sensorRecord.getSensorNumber());
				// Instances past sensor number 255 are dropped. For example, a first number of 250
				// with 10 instances keeps instances 0 to 5.
				for (int instance = 0; instance < Sensor.instances(sensorRecord); instance++) {
					// Sensor numbers stop at 255
					if (first + instance <= 255
							&& selection.test(sensorRecord, Sensor.instanceName(sensorRecord, instance))) {
						this.records.add(sensorRecord);
						this.instances.add(instance);
					}
				}
			}
		}

		@Override
		public Sensor next() {
			if (this.position >= this.records.size()) {
				return null;
			}
			Sensor sensor = readSensor(this.records.get(this.position), this.instances.get(this.position),
					this.silentOwners);
			// If the worker was interrupted, the position is not advanced, so the same instance is
			// read again on the next call.
			failIfInterrupted("sensor " + sensor.name());
			this.position++;
			return sensor;
		}

		@Override
		public boolean exhausted() {
			return this.position >= this.records.size();
		}
	}

	/**
	 * The session of the client, which raises its privilege level on demand when it was opened at the
	 * maximum available level.
	 */
	private static final class Link implements Exchange {

		private final IpmiConnector connector;

		private final ConnectionHandle handle;

		private final Session session;

		private final String host;

		private final int tries;
		private final boolean onDemand;

		/** Current privilege level of the session. */
		private PrivilegeLevel level = PrivilegeLevel.User;

		/** Highest privilege level the session may be raised to. */
		private PrivilegeLevel ceiling = PrivilegeLevel.Administrator;

		private boolean lost;

		/** Set when a command sent once got no reply. */
		private boolean suspect;

		private Link(IpmiConnector connector, ConnectionHandle handle, Session session, String host, int tries) {
			this.connector = connector;
			this.handle = handle;
			this.session = session;
			this.host = host;
			this.tries = tries;
			// Privilege is raised on demand only when the session was opened at MaximumAvailable.
			// It then starts at User, with Administrator as the ceiling.
			this.onDemand = handle.getPrivilegeLevel() == PrivilegeLevel.MaximumAvailable;
		}

		/** Opens a connection then a session. */
		static Link open(IpmiClient client, IpmiConnector connector, InetAddress address) {
			ConnectionHandle handle = null;
			try {
				if (client.discoverCipherSuite) {
					// The BMC is asked which suites it offers. The first preferred suite it offers
					// is used, and it is checked against the requested privilege.
					handle = connector.createConnection(address, client.port);
					CipherSuite suite = chooseCipherSuite(
							connector.getAvailableCipherSuites(handle), client.cipherSuites, client.host);
					connector.getChannelAuthenticationCapabilities(handle, suite, client.privilege);
				} else {
					// With a single configured suite, the connection is created directly, without
					// asking the BMC which suites it offers.
					handle = connector.createConnection(
							address, client.port, CipherSuite.forId(client.cipherSuites[0]), client.privilege);
				}
				// The password is never null here, because session() requires a user, and
				// credentials() always sets the user and the password together.
				byte[] password = encode(client.password);
				Session session;
				try {
					session = connector.openSession(handle, client.user, password, client.bmcKey);
				} finally {
					// The encoded password is wiped even when the login fails.
					Arrays.fill(password, (byte) 0);
				}
				// This is the number of sends of a message: the first one plus the retries. For
				// example, 3 retries give 4 tries.
				return new Link(connector, handle, session, client.host, client.retries + 1);
			} catch (Exception e) {
				// A connection created before a failure is closed so that it does not stay open on
				// the connector.
				if (handle != null) {
					connector.closeConnection(handle);
				}
				throw client.translateHandshake(e);
			}
		}

		private boolean isConnectionOpen() {
			try {
				// An IllegalStateException from getTimeout() is taken to mean the connection was
				// closed.
				this.connector.getTimeout(this.handle);
				return true;
			} catch (IllegalStateException e) {
				return false;
			}
		}

		@Override
		public <R extends ResponseData> R send(IpmiCommandCoder<R> command) {
			return exchange(command, false);
		}

		@Override
		public boolean isLost() {
			return lost;
		}

		/** Sends a command without retries. */
		<R extends ResponseData> R sendOnce(IpmiCommandCoder<R> command) {
			return exchange(command, true);
		}

		private <R extends ResponseData> R exchange(IpmiCommandCoder<R> command, boolean once) {
			for (;;) {
				try {
					// A raw reply does not throw on InsufficientPrivilege, so its completion code
					// is checked here. The loop ends because raise() moves up at most two levels.
					R response = attempt(command, once);
					// A raw reply carries its completion code instead of throwing it
					if (response instanceof RawResponse
							&& ((RawResponse) response).completionCode() == CompletionCode.InsufficientPrivilege
							&& raise()) {
						continue;
					}
					// The level the caller sets is tracked so that a later raise() starts from the
					// real level.
					if (this.onDemand) {
						learn(command, response);
					}
					return response;
				} catch (IpmiCompletionCodeException e) {
					if (e.completionCode() == CompletionCode.InsufficientPrivilege && raise()) {
						continue;
					}
					throw e;
				}
			}
		}

		/** Raises the privilege level of the session by one step, when allowed. */
		private boolean raise() {
			PrivilegeLevel next = this.level == PrivilegeLevel.User
					? PrivilegeLevel.Operator
					: this.level == PrivilegeLevel.Operator ? PrivilegeLevel.Administrator : null;
			// The level never goes above Administrator or above a level the BMC already refused.
			if (this.onDemand && next != null && next.compareTo(this.ceiling) <= 0) {
				try {
					attempt(new SetSessionPrivilegeLevel(next), false);
				} catch (IpmiCompletionCodeException e) {
					// A refused level becomes the ceiling
					int code = e.rawCompletionCode();
					if (code == 0x80
							|| code == 0x81
							|| e.completionCode() == CompletionCode.InsufficientPrivilege) {
						// The current level becomes the ceiling, so the refused level is not asked
						// for again on this session.
						this.ceiling = this.level;
						return false;
					}
					throw e;
				}
				// The level is updated only after the BMC accepted the change.
				this.level = next;
				return true;
			}
			return false;
		}

		/** Follows the privilege level set by the commands the caller sends itself. */
		private void learn(IpmiCommandCoder<?> command, ResponseData response) {
			PrivilegeLevel set = null;
			if (command instanceof SetSessionPrivilegeLevel) {
				set = ((SetSessionPrivilegeLevel) command).getPrivilegeLevel();
			} else if (response instanceof RawResponse
					&& command.getNetworkFunctionCode() == NetworkFunction.ApplicationRequest.getCode()
					&& command.getCommandCode() == 0x3B
					&& ((RawResponse) response).completionCode() == CompletionCode.Ok
					&& ((RawResponse) response).data().length > 0) {
				// The new privilege level lies in the four low bits of the reply
				switch (((RawResponse) response).data()[0] & 0xF) {
					case 0x2:
						set = PrivilegeLevel.User;
						break;
					case 0x3:
						set = PrivilegeLevel.Operator;
						break;
					case 0x4:
						set = PrivilegeLevel.Administrator;
						break;
					default:
						break;
				}
			}
			// Only these three levels are tracked; any other value leaves the level unchanged.
			if (set == PrivilegeLevel.User
					|| set == PrivilegeLevel.Operator
					|| set == PrivilegeLevel.Administrator) {
				note(set);
			}
		}

		/** Records the privilege level set on the session. */
		void note(PrivilegeLevel set) {
			this.level = set;
			// A level set by the caller above the ceiling raises the ceiling, so it is not taken
			// as refused.
			if (set.compareTo(this.ceiling) > 0) {
				this.ceiling = set;
			}
		}

		private <R extends ResponseData> R attempt(IpmiCommandCoder<R> command, boolean once) {
			String name = command.getClass().getSimpleName();
			try {
				return once
						? this.connector.sendMessage(this.handle, command, 0)
						: this.connector.sendMessage(this.handle, command);
			} catch (IPMIException e) {
				throw new IpmiCompletionCodeException(command, e);
			} catch (ConnectionException e) {
				// An acknowledged SendMessage shows the BMC answered, so only the controller
				// behind it is silent. The session is therefore neither lost nor suspect.
				if (command instanceof SendMessage
						&& ((SendMessage<?>) command).isAcknowledged()) {
					throw new IpmiTimeoutException(
							"No reply from the controller behind " + this.host + " to " + name + " after "
									+ this.tries
									+ " tries: the BMC forwarded the request, the controller may be absent",
							e);
				}
				// A command sent once only marks the session suspect. The next operation checks it
				// with Get Device ID in session() instead of dropping it right away.
				if (once) {
					this.suspect = true;
					throw new IpmiTimeoutException("No reply from " + this.host + " to " + name
							+ ", which is sent once and not again:"
							+ " whether the BMC carried it out is unknown",
							e);
				}
				// Retries ran out on the session's own connection: perform() replays replayable
				// operations, and session() opens a new session.
				this.lost = true;
				throw new IpmiTimeoutException("No reply from " + this.host + " to " + name
						+ " after " + this.tries + " tries: the session is lost", e);
			} catch (IllegalStateException e) {
				if (!isConnectionOpen()) {
					this.lost = true;
					throw new IpmiConnectionException("The connection to " + this.host + " is closed", e);
				}
				throw new IpmiClientException(name + " failed on " + this.host + ": " + e.getMessage(), e);
			} catch (InterruptedException e) {
				// The reply may still arrive on this connection and be matched to a later command,
				// so the session is given up.
				this.lost = true;
				Thread.currentThread().interrupt();
				throw new IpmiClientException("Interrupted while waiting for the reply of " + this.host + " to " + name, e);
			} catch (IpmiClientException e) {
				// Exceptions already translated pass through unchanged.
				throw e;
			} catch (Exception e) {
				throw new IpmiClientException(name + " failed on " + this.host + ": " + e.getMessage(), e);
			}
		}
	}

	/**
	 * Configuration of a client, given by {@link IpmiClient#builder(String)}.
	 */
	public static final class Builder {

		private final String host;

		/** The standard RMCP port. */
		private int port = 623;

		private String user;
		private char[] password;
		private byte[] bmcKey;
		private PrivilegeLevel privilege = PrivilegeLevel.User;
		/**
		 * The default array is cloned so that no builder shares it.
		 */
		private int[] cipherSuites = DEFAULT_CIPHER_SUITES.clone();
		private boolean discoverCipherSuite = true;
		private Duration timeout = DEFAULT_TIMEOUT;
		private Duration messageTimeout = DEFAULT_MESSAGE_TIMEOUT;
		private int retries = DEFAULT_RETRIES;
		private Duration keepAlive = DEFAULT_KEEP_ALIVE;
		private boolean sdrCache = true;

		private Builder(String host) {
			// A host that is blank after trimming is refused; the trimmed name is the one kept.
			if (host == null || host.trim().isEmpty()) {
				throw new IllegalArgumentException("The host of the BMC is required");
			}
			this.host = host.trim();
		}

		/** UDP port of the BMC, 623 by default. */
		public Builder port(int udpPort) {
			if (udpPort < 1 || udpPort > MAX_PORT) {
				throw new IllegalArgumentException("Invalid port: " + udpPort);
			}
			this.port = udpPort;
			return this;
		}

		/**
		 * User name and password of the session. The password array is kept, not copied.
		 */
		public Builder credentials(String userName, char[] userPassword) {
			this.user = Objects.requireNonNull(userName, "userName");
			this.password = Objects.requireNonNull(userPassword, "userPassword");
			return this;
		}

		/**
		 * BMC key of the RMCP+ session. The array is kept, not copied.
		 */
		public Builder bmcKey(byte[] key) {
			this.bmcKey = key;
			return this;
		}

		/**
		 * Privilege level of the session; {@link PrivilegeLevel#Callback} is refused.
		 */
		public Builder privilege(PrivilegeLevel level) {
			Objects.requireNonNull(level, "level");
			if (level == PrivilegeLevel.Callback) {
				throw new IllegalArgumentException(
						"Choose the privilege level of the session: User, Operator, Administrator or MaximumAvailable");
			}
			this.privilege = level;
			return this;
		}

		/**
		 * Standard cipher suites, in order of preference, chosen among those the BMC offers.
		 *
		 * @param ids IDs of the suites
		 */
		public Builder cipherSuites(int... ids) {
			this.cipherSuites = checkSuites(ids);
			// A list of suites turns discovery back on, even after cipherSuite(int).
			this.discoverCipherSuite = true;
			return this;
		}

		/**
		 * A single cipher suite, used without asking the BMC for the suites it offers.
		 */
		public Builder cipherSuite(int id) {
			this.cipherSuites = checkSuites(new int[] {id});
			// Without discovery, Link.open() uses only the first entry of the suite array.
			this.discoverCipherSuite = false;
			return this;
		}

		private static int[] checkSuites(int[] ids) {
			Objects.requireNonNull(ids, "ids");
			if (ids.length == 0) {
				throw new IllegalArgumentException("At least one cipher suite is required");
			}
			for (int id : ids) {
				if (id < 0 || id > LAST_STANDARD_SUITE) {
					throw new IllegalArgumentException(
							"Cipher suite " + id + " is not a standard suite (0 to " + LAST_STANDARD_SUITE + ")");
				}
				if (SUITES_WITHOUT_INTEGRITY.contains(id)) {
					throw new IllegalArgumentException("Cipher suite " + id
							+ " has no integrity algorithm: its replies could be forged");
				}
				if (!CipherSuite.forId(id).isSupported()) {
					throw new IllegalArgumentException("Cipher suite " + id
							+ " uses xRC4 confidentiality, which the library does not implement");
				}
			}
			// The caller's array is copied, so changing it later does not affect the builder.
			return ids.clone();
		}

		/**
		 * Time allowed to an operation from its submission to its completion.
		 *
		 * @return this builder
		 */
		public Builder timeout(Duration deadline) {
			this.timeout = checkTimeout(deadline, "timeout");
			return this;
		}

		/**
		 * Wait for the reply to a message sent by the client.
		 *
		 * @return this builder
		 */
		public Builder messageTimeout(Duration duration) {
			this.messageTimeout = checkTimeout(duration, "messageTimeout");
			return this;
		}

		/**
		 * Number of times a message is sent again when the BMC does not reply.
		 *
		 * @return this builder
		 */
		public Builder retries(int count) {
			if (count < 0) {
				throw new IllegalArgumentException("retries must not be negative: " + count);
			}
			this.retries = count;
			return this;
		}

		/**
		 * Period of the session keep-alive, {@link Duration#ZERO} for none.
		 *
		 * @return this builder
		 */
		public Builder keepAlive(Duration period) {
			Objects.requireNonNull(period, "period");
			// A non-zero period below one millisecond would become 0 milliseconds, which means no
			// keep-alive, so it is refused.
			if (period.isNegative() || (!period.isZero() && period.toMillis() == 0)) {
				throw new IllegalArgumentException(
						"keepAlive must be Duration.ZERO or at least one millisecond: " + period);
			}
			this.keepAlive = period;
			return this;
		}

		/**
		 * Whether the Sensor Data Repository is cached between operations while it does not change.
		 *
		 * @return this builder
		 */
		public Builder sdrCache(boolean enabled) {
			this.sdrCache = enabled;
			return this;
		}

		/** Checks the credentials and creates the client. */
		public IpmiClient build() {
			// Credentials are checked when the client is built, not only at the first login. The
			// encoded copy is wiped afterwards.
			if (this.user != null) {
				byte[] encoded = encode(this.password);
				try {
					Rakp1.checkCredentials(this.user, encoded, this.bmcKey);
				} finally {
					Arrays.fill(encoded, (byte) 0);
				}
			} else if (this.bmcKey != null) {
				// A BMC key given without credentials is checked on its own.
				Rakp1.checkCredentials("", null, this.bmcKey);
			}
			return new IpmiClient(this);
		}
	}
}
