/*
 * Parses the command line into connection options and one command, builds an IpmiClient from them,
 * and hands control either to an interactive Serial-over-LAN bridge or to a one-shot command. A
 * one-shot command writes its result to out as JSON objects, one per line. Each result type is
 * flattened by a small mapper into an insertion-ordered map built by object(), which unwraps
 * optionals and iterables so the writer receives plain values. Failures never escape run. Usage
 * errors, failed authentication, unreachable hosts and other client errors each become a one-line
 * diagnostic on err and a distinct sysexits-style status.
 */
package org.brilevio.ipmi.cli;

import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.OptionalInt;
import java.util.stream.Stream;

import org.brilevio.ipmi.client.BmcCapabilities;
import org.brilevio.ipmi.client.ChassisStatus;
import org.brilevio.ipmi.client.DeviceId;
import org.brilevio.ipmi.client.Fru;
import org.brilevio.ipmi.client.FrusRequest;
import org.brilevio.ipmi.client.IpmiAuthenticationException;
import org.brilevio.ipmi.client.IpmiClient;
import org.brilevio.ipmi.client.IpmiClientException;
import org.brilevio.ipmi.client.IpmiConnectionException;
import org.brilevio.ipmi.client.IpmiTimeoutException;
import org.brilevio.ipmi.client.RawResponse;
import org.brilevio.ipmi.client.SelEntry;
import org.brilevio.ipmi.client.SelRequest;
import org.brilevio.ipmi.client.Sensor;
import org.brilevio.ipmi.client.SensorsRequest;
import org.brilevio.ipmi.client.SolConsole;
import org.brilevio.ipmi.core.coding.commands.PrivilegeLevel;
import org.brilevio.ipmi.core.coding.commands.chassis.PowerCommand;
import org.brilevio.ipmi.core.coding.security.CipherSuite;

/**
 * The command-line client: runs one command against a BMC and prints its result as JSON lines.
 */
public final class IpmiCli {

	/**
	 * The statuses follow the BSD sysexits convention: 64 is a usage error, 69 a service that is
	 * unavailable, 70 an internal software error and 77 a permission denied.
	 */
	static final int EX_OK = 0;
	static final int EX_USAGE = 64;
	static final int EX_UNAVAILABLE = 69;
	static final int EX_SOFTWARE = 70;
	static final int EX_NOPERM = 77;

	static final String USAGE = "usage: ipmicli -H HOST [-p PORT] [-U USER] [-L PRIVILEGE] [-e CHAR] [-v] COMMAND [ARGUMENTS]\n"
			+ "  the password of -U is read from the environment variable IPMI_PASSWORD\n"
			+ "  PRIVILEGE: User, Operator, Administrator or MaximumAvailable\n"
			+ "  commands: capabilities | device-id | chassis-status | power up|down|cycle|reset|diag|soft\n"
			+ "            | identify [SECONDS|force] | sensors [NAME...] | frus [ID...] | sel [SINCE_RECORD_ID]\n"
			+ "            | raw NETFN CMD [DATA...] (hex bytes) | sol\n";

	/**
	 * Maps the word after power to a chassis control command. Map.of builds an immutable map whose
	 * get returns null for any other word, and execute turns that null into a usage error.
	 */
	private static final Map<String, PowerCommand> POWER_COMMANDS = Map.of(
			"up", PowerCommand.PowerUp,
			"down", PowerCommand.PowerDown,
			"cycle", PowerCommand.PowerCycle,
			"reset", PowerCommand.HardReset,
			"diag", PowerCommand.PulseDiagnosticInterrupt,
			"soft", PowerCommand.SoftShutdown);

	private IpmiCli() {
		// Program entry holder, not instantiable
	}

	/**
	 * run receives the environment and streams as parameters, so main only supplies the process
	 * ones and exits with whatever status run returns.
	 */
	public static void main(String[] args) throws InterruptedException {
		System.exit(run(args, System.getenv(), System.in, System.out, System.err));
	}

	/**
	 * Writes one diagnostic line on the error stream.
	 */
	static void diagnostic(PrintStream err, String message) {
		err.println("ipmicli: " + message);
		// Flushes at once, so each diagnostic reaches err immediately, even while a long sensor or
		// FRU stream is still being written to out.
		err.flush();
	}

	/**
	 * Runs the program.
	 *
	 * @param env the environment, for IPMI_PASSWORD
	 * @return the exit status, after sysexits
	 */
	static int run(String[] args, Map<String, String> env, InputStream in, PrintStream out, PrintStream err)
			throws InterruptedException {
		// These are the defaults whenever an option is absent: port 623, User privilege, '~' as
		// the SOL escape character and no verbose output.
		String host = null;
		String user = null;
		int port = 623;
		PrivilegeLevel privilege = PrivilegeLevel.User;
		int escape = '~';
		boolean verbose = false;
		int i = 0;
		try {
			// Options are consumed only while arguments start with '-'. The first other argument
			// is the command, and everything after it belongs to that command. Each option that
			// takes a value skips past it with ++i. For example, '-H bmc -p 624 sensors' leaves i
			// at 4, pointing at 'sensors'.
			for (; i < args.length && args[i].startsWith("-"); i++) {
				switch (args[i]) {
					case "-H" -> host = args[++i];
					// A non-numeric port throws NumberFormatException, a subclass of
					// IllegalArgumentException, so it is reported as a usage error. The port's
					// range is not checked here.
					case "-p" -> port = Integer.parseInt(args[++i]);
					case "-U" -> user = args[++i];
					// valueOf needs the exact constant name with its case, such as
					// 'Administrator'. Any other spelling throws IllegalArgumentException and is
					// reported as a usage error.
					case "-L" -> privilege = PrivilegeLevel.valueOf(args[++i]);
					case "-e" -> escape = escapeCharacter(args[++i]);
					case "-v" -> verbose = true;
					default -> throw new IllegalArgumentException("unknown option " + args[i]);
				}
			}
			// Checked after the loop, so both a missing -H and a command line made only of options
			// are caught. When both are missing, the missing host is the one reported.
			if (host == null || i == args.length) {
				throw new IllegalArgumentException(host == null ? "-H HOST is required" : "a command is required");
			}
		} catch (ArrayIndexOutOfBoundsException | IllegalArgumentException e) {
			// An option given as the last argument makes args[++i] run past the end of the array.
			// That exception carries no useful message, so a fixed one replaces it.
			return usage(err, e instanceof ArrayIndexOutOfBoundsException ? "an option lacks its value" : e.getMessage());
		}
		String command = args[i];
		// Everything after the command. The list is empty when the command is the last argument.
		List<String> arguments = List.of(args).subList(i + 1, args.length);

		IpmiClient.Builder builder = IpmiClient.builder(host).port(port);
		if (user != null) {
			// The password is read only when -U is given. An unset IPMI_PASSWORD becomes an empty
			// password rather than an error. Without -U, no credentials are set at all.
			String password = env.getOrDefault("IPMI_PASSWORD", "");
			builder.credentials(user, password.toCharArray());
		}
		// try-with-resources closes the client on every path, including each error return below.
		try (IpmiClient client = builder.privilege(privilege).build()) {
			return command.equals("sol")
					? sol(client, in, out, err, escape, verbose)
					: execute(client, command, arguments, out, err);
		} catch (IllegalArgumentException e) {
			// Reached from argument errors inside execute, such as an unknown command, a bad power
			// word or an unparsable number. They get the usage text, the same as option errors.
			return usage(err, e.getMessage());
		} catch (IpmiAuthenticationException e) {
			diagnostic(err, e.getMessage());
			// A failed authentication maps to EX_NOPERM (77).
			return EX_NOPERM;
		} catch (IpmiConnectionException | IpmiTimeoutException e) {
			diagnostic(err, e.getMessage());
			// A connection or timeout failure maps to EX_UNAVAILABLE (69).
			return EX_UNAVAILABLE;
		} catch (IpmiClientException | IllegalStateException e) {
			diagnostic(err, e.getMessage());
			// Any other client failure, and an IllegalStateException, maps to EX_SOFTWARE (70).
			return EX_SOFTWARE;
		}
	}

	private static int usage(PrintStream err, String message) {
		diagnostic(err, message);
		err.print(USAGE);
		return EX_USAGE;
	}

	private static int escapeCharacter(String character) {
		if (character.length() != 1) {
			throw new IllegalArgumentException("the escape is one character: " + character);
		}
		// Returns the char widened to int, matching the int default '~'. A character outside the
		// BMP has length 2, so it is rejected.
		return character.charAt(0);
	}

	private static int sol(IpmiClient client, InputStream in, PrintStream out, PrintStream err, int escape,
			boolean verbose) throws InterruptedException {
		SolConsole console = client.sol().open();
		// Cooked is true only when reading the real process stdin while a console is attached. An
		// injected stream, or redirected input where System.console() is null, makes it false.
		boolean cooked = in == System.in && System.console() != null;
		return SolBridge.run(console, in, out, err, escape, cooked, verbose);
	}

	private static int execute(IpmiClient client, String command, List<String> arguments, PrintStream out,
			PrintStream err) {
		switch (command) {
			case "capabilities" -> JsonLinesWriter.write(capabilities(client.capabilities()), out);
			case "device-id" -> JsonLinesWriter.write(deviceId(client.deviceId()), out);
			case "chassis-status" -> JsonLinesWriter.write(chassisStatus(client.chassisStatus()), out);
			case "power" -> {
				// Exactly one argument is required. No argument, extra words, or an unknown word
				// all give null and lead to the same usage error.
				PowerCommand power = arguments.size() == 1 ? POWER_COMMANDS.get(arguments.get(0)) : null;
				if (power == null) {
					throw new IllegalArgumentException("power takes one of up, down, cycle, reset, diag, soft");
				}
				client.chassisControl(power);
				// Written only after chassisControl returns, so a line appears only when the
				// command did not throw.
				JsonLinesWriter.write(object("power", power), out);
			}
			case "identify" -> {
				// Without an argument the interval is 15. 'force' selects the indefinite identify,
				// and any other text must parse as a decimal integer or it becomes a usage error.
				// The echoed value is the string as given, for example "15", not a number.
				String interval = arguments.isEmpty() ? "15" : arguments.get(0);
				if (interval.equals("force")) {
					client.chassisIdentifyForever();
				} else {
					client.chassisIdentify(Integer.parseInt(interval));
				}
				JsonLinesWriter.write(object("identify", interval), out);
			}
			case "sensors" -> {
				// Skipped records are reported one per line on err while the JSON goes to out, so
				// the output on out holds only JSON lines.
				SensorsRequest sensors = client.sensors().onSkippedRecord(skipped -> diagnostic(err, "skipped " + skipped));
				if (!arguments.isEmpty()) {
					sensors.names(arguments.toArray(new String[0]));
				}
				write(sensors.stream().map(IpmiCli::sensor), out);
			}
			case "frus" -> {
				FrusRequest frus = client.frus().onSkippedRecord(skipped -> diagnostic(err, "skipped " + skipped));
				if (!arguments.isEmpty()) {
					// FRU ids are decimal. A non-numeric id throws NumberFormatException before
					// the FRU stream is started.
					frus.ids(arguments.stream().mapToInt(Integer::parseInt).toArray());
				}
				write(frus.stream().map(IpmiCli::fru), out);
			}
			case "sel" -> {
				SelRequest sel = client.sel();
				if (!arguments.isEmpty()) {
					// Only the first argument is used, as a decimal record id; any further
					// arguments are ignored.
					sel.since(Integer.parseInt(arguments.get(0)));
				}
				write(sel.stream().map(IpmiCli::selEntry), out);
			}
			case "raw" -> {
				if (arguments.size() < 2) {
					throw new IllegalArgumentException("raw takes NETFN CMD [DATA...]");
				}
				// NETFN, CMD and data bytes are parsed as hex without a prefix. For example, 'raw
				// 06 01' gives netfn 0x06 and cmd 0x01 with no data. Values above ff are not
				// rejected here.
				int[] data = arguments.stream().skip(2).mapToInt(b -> Integer.parseInt(b, 16)).toArray();
				RawResponse response = client.raw(Integer.parseInt(arguments.get(0), 16), Integer.parseInt(arguments.get(1), 16))
						.data(data)
						.execute();
				// HexFormat.of() prints the response data as one lowercase string without
				// separators, so bytes 0x20 and 0x01 become "2001".
				JsonLinesWriter.write(object(
						"completionCode", response.completionCode(),
						"rawCompletionCode", response.rawCompletionCode(),
						"data", HexFormat.of().formatHex(response.data())), out);
			}
			default -> throw new IllegalArgumentException("unknown command " + command);
		}
		return EX_OK;
	}

	private static void write(Stream<Map<String, Object>> objects, PrintStream out) {
		// Closing the stream runs its close handlers, even when writing a line throws partway
		// through the stream.
		try (objects) {
			objects.forEach(object -> JsonLinesWriter.write(object, out));
		}
	}

	/** An ordered JSON object from alternating keys and values. */
	private static Map<String, Object> object(Object... keysAndValues) {
		// LinkedHashMap keeps insertion order, so JSON keys appear in the order each mapper lists
		// them.
		Map<String, Object> object = new LinkedHashMap<>();
		// Expects an even count of arguments, with a String at each even index. An odd count
		// throws ArrayIndexOutOfBoundsException, and a non-String key throws ClassCastException.
		for (int k = 0; k < keysAndValues.length; k += 2) {
			Object value = keysAndValues[k + 1];
			if (value instanceof OptionalDouble optional) {
				// An empty OptionalDouble, or one holding NaN, becomes null, since JSON has no NaN
				// value.
				value = optional.isPresent() && !Double.isNaN(optional.getAsDouble()) ? optional.getAsDouble() : null;
			} else if (value instanceof OptionalInt optional) {
				value = optional.isPresent() ? optional.getAsInt() : null;
			} else if (value instanceof Optional<?> optional) {
				value = optional.orElse(null);
			} else if (value instanceof Iterable<?> iterable && !(value instanceof List)) {
				List<Object> list = new ArrayList<>();
				iterable.forEach(list::add);
				value = list;
			}
			object.put((String) keysAndValues[k], value);
		}
		return object;
	}

	private static Map<String, Object> capabilities(BmcCapabilities capabilities) {
		// Cipher suites are reduced to their numeric ids, so the output is a list of integers.
		return object(
				"ipmi20", capabilities.ipmi20(),
				"cipherSuites", capabilities.cipherSuites().stream().map(CipherSuite::getId).toList(),
				"bmcKeyRequired", capabilities.bmcKeyRequired(),
				"anonymousLogin", capabilities.anonymousLogin(),
				"nullUserNames", capabilities.nullUserNames(),
				"nonNullUserNames", capabilities.nonNullUserNames(),
				"perMessageAuthentication", capabilities.perMessageAuthentication(),
				"userLevelAuthentication", capabilities.userLevelAuthentication());
	}

	private static Map<String, Object> deviceId(DeviceId id) {
		return object(
				"id", id.id(),
				"revision", id.revision(),
				"firmwareRevision", id.firmwareRevision(),
				"ipmiVersion", id.ipmiVersion(),
				"manufacturerId", id.manufacturerId(),
				"productId", id.productId(),
				"available", id.available(),
				"providesDeviceSdrs", id.providesDeviceSdrs(),
				"functions", id.functions());
	}

	private static Map<String, Object> chassisStatus(ChassisStatus status) {
		return object(
				"powerOn", status.powerOn(),
				"powerRestorePolicy", status.powerRestorePolicy(),
				"lastPowerEvents", status.lastPowerEvents(),
				"powerFault", status.powerFault(),
				"powerOverload", status.powerOverload(),
				"interlock", status.interlock(),
				"powerControlFault", status.powerControlFault(),
				"coolingFault", status.coolingFault(),
				"driveFault", status.driveFault(),
				"intrusion", status.intrusion(),
				"frontPanelLockout", status.frontPanelLockout(),
				"identifyState", status.identifyState());
	}

	/**
	 * reading, percentage and the thresholds pass through object(), so a missing or NaN value
	 * appears as JSON null.
	 */
	private static Map<String, Object> sensor(Sensor sensor) {
		return object(
				"name", sensor.name(),
				"number", sensor.number(),
				"type", sensor.type(),
				"reading", sensor.reading(),
				"unit", sensor.unit(),
				"percentage", sensor.percentage(),
				"status", sensor.status(),
				"states", sensor.states(),
				"lowerCritical", sensor.lowerCritical(),
				"upperCritical", sensor.upperCritical(),
				"problem", sensor.problem());
	}

	private static Map<String, Object> fru(Fru fru) {
		return object(
				"id", fru.id(),
				"name", fru.name(),
				"manufacturer", fru.manufacturer(),
				"model", fru.model(),
				"serialNumber", fru.serialNumber(),
				"partNumber", fru.partNumber(),
				"complete", fru.complete(),
				"problems", fru.problems());
	}

	private static Map<String, Object> selEntry(SelEntry entry) {
		return object(
				"id", entry.id(),
				"type", entry.type(),
				"timestamp", entry.timestamp(),
				"sensorType", entry.sensorType(),
				"sensorNumber", entry.sensorNumber(),
				"event", entry.event(),
				"direction", entry.direction(),
				"description", entry.description());
	}
}
