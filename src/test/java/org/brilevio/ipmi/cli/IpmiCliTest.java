/*
 * End-to-end tests of IpmiCli.run against one StandInBmc shared by the class, started in startBmc
 * and stopped in stopBmc. Each test builds a command line, passes the password as the
 * IPMI_PASSWORD entry of the environment map, and captures stdout and stderr into a Result; ok
 * asserts status 0 and shows stderr on failure. Besides each command's JSON output, the tests pin
 * exit statuses: 64 with the usage text, 70 for an insufficient privilege and 77 for a refused
 * login. The sol test feeds stdin that holds back the escape until the echo shows up in out.
 */
package org.brilevio.ipmi.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.brilevio.ipmi.StandInBmc;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class IpmiCliTest {

    private static StandInBmc bmc;

    @BeforeAll
    static void startBmc() throws Exception {
        bmc = StandInBmc.start();
    }

    @AfterAll
    static void stopBmc() throws Exception {
        bmc.close();
    }

    /**
     * A field because the sol test's input stream reads it while IpmiCli.run is still writing; run
     * resets it before each call.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    /**
     * Empty stdin unless a test replaces it. JUnit makes a new instance per test method, so a
     * replacement does not carry over.
     */
    private InputStream in = InputStream.nullInputStream();

    private record Result(int status, String out, String err) {
        List<String> lines() {
            return out.lines().toList();
        }
    }

    private Result run(String password, String... args) throws Exception {
        out.reset();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        // The environment is passed as a map, so the real process environment plays no part.
        int status = IpmiCli.run(args, Map.of("IPMI_PASSWORD", password), in, new PrintStream(out, true),
                new PrintStream(err, true));
        return new Result(status, out.toString(StandardCharsets.UTF_8), err.toString(StandardCharsets.UTF_8));
    }

    /** Runs a command as admin at the given privilege. */
    private Result as(String privilege, String... command) throws Exception {
        // Always logs in as the admin account, so a refusal can come only from the level requested
        // with -L.
        String[] options = {"-H", "127.0.0.1", "-p", String.valueOf(bmc.port()), "-U", StandInBmc.ADMIN, "-L", privilege};
        return run(StandInBmc.ADMIN_PASSWORD, Stream.concat(Stream.of(options), Stream.of(command)).toArray(String[]::new));
    }

    private Result admin(String... command) throws Exception {
        return as("Administrator", command);
    }

    private static Result ok(Result result) {
        assertEquals(0, result.status(), result.err());
        return result;
    }

    @Test
    void capabilitiesAndDeviceId() throws Exception {
        // (?s) lets the dot span line ends; only the first four suite IDs are pinned.
        assertTrue(ok(admin("capabilities")).out().matches("(?s)\\{\"ipmi20\":true,\"cipherSuites\":\\[0,1,2,3,.*"));
        String id = ok(admin("device-id")).out();
        assertTrue(id.contains("\"firmwareRevision\":\"9.08\",\"ipmiVersion\":\"2.0\",\"manufacturerId\":4753"), id);
    }

    @Test
    void powerNeedsOperatorAndShowsInChassisStatus() throws Exception {
        // The admin account at User level is refused power control with status 70 and the BMC's
        // insufficient privilege text on stderr.
        Result refused = as("User", "power", "up");
        assertEquals(70, refused.status());
        assertTrue(refused.err().contains("Insufficient privilege"), refused.err());
        // At Operator level the same command succeeds, and the chassis status then reports power
        // on.
        assertEquals("{\"power\":\"PowerUp\"}", ok(as("Operator", "power", "up")).out().strip());
        assertTrue(ok(admin("chassis-status")).out().startsWith("{\"powerOn\":true,"));
        // "on" is not accepted as a power action and yields the usage status.
        assertEquals(64, admin("power", "on").status());
    }

    @Test
    void identify() throws Exception {
        // A second count and "force" are both echoed back as text.
        assertEquals("{\"identify\":\"5\"}", ok(as("Operator", "identify", "5")).out().strip());
        assertEquals("{\"identify\":\"force\"}", ok(as("Operator", "identify", "force")).out().strip());
    }

    @Test
    void sensorsAllAndByName() throws Exception {
        List<String> all = ok(admin("sensors")).lines();
        // Seven sensors, one JSON line each, with CPU Temp first.
        assertEquals(7, all.size(), all::toString);
        assertTrue(all.get(0).startsWith("{\"name\":\"CPU Temp\",\"number\":1,"), all.get(0));
        List<String> named = ok(admin("sensors", "System Temp")).lines();
        assertEquals(1, named.size(), named::toString);
        // Selecting by name returns only that sensor; its reading of 95.0 is reported as CRITICAL.
        assertTrue(named.get(0).matches("\\{\"name\":\"System Temp\",.*\"reading\":95\\.0,.*\"status\":\"CRITICAL\",.*"));
    }

    @Test
    void frusAllAndById() throws Exception {
        String all = ok(admin("frus")).out();
        assertEquals(2, all.lines().count(), all);
        assertTrue(all.contains("\"id\":0,\"name\":\"Stand-in Board\"") && all.contains("\"id\":1,"), all);
        List<String> one = ok(admin("frus", "1")).lines();
        assertEquals(1, one.size(), one::toString);
        assertTrue(one.get(0).matches("\\{\"id\":1,\"name\":\"PSU 1 FRU\",.*\"serialNumber\":\"PSU0001\",.*"));
    }

    @Test
    void selAllAndSince() throws Exception {
        // Without an argument all entries are listed; with 2 only the later IDs; 0 is rejected
        // with the usage status.
        assertEquals(List.of(1, 2, 3, 4), ids(ok(admin("sel"))));
        assertEquals(List.of(3, 4), ids(ok(admin("sel", "2"))));
        assertEquals(64, admin("sel", "0").status());
    }

    private static List<Integer> ids(Result result) {
        // Replaces each line with the number of its leading "id" field and parses it. A line
        // without that field is left as is and fails in parseInt.
        return result.lines().stream().map(line -> Integer.parseInt(line.replaceFirst("^\\{\"id\":(\\d+),.*", "$1"))).toList();
    }

    @Test
    void raw() throws Exception {
        // Get Device ID: device 00h, revision, firmware 9.08
        String response = ok(admin("raw", "06", "01")).out();
        assertTrue(response.matches("(?s)\\{\"completionCode\":\"Ok\",\"rawCompletionCode\":0,\"data\":\"00..0908.*"), response);
        // A network function with no command byte is a usage error.
        assertEquals(64, admin("raw", "06").status());
    }

    @Test
    void solEchoesUntilTheEscapeCloses() throws Exception {
        // "~." only once the echo is back, else the console closes before it arrives
        InputStream close = new InputStream() {
            private final ByteArrayInputStream escape = new ByteArrayInputStream("~.".getBytes(StandardCharsets.US_ASCII));

            @Override
            public int read() {
                // Before each byte of the escape, waits up to 100 × 50 ms = 5 s for the echoed
                // text. Once the echo is in out, the check passes at once.
                for (int i = 0; i < 100 && !out.toString(StandardCharsets.UTF_8).contains("hello"); i++) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
                return escape.read();
            }
        };
        in = new SequenceInputStream(new ByteArrayInputStream("hello\n".getBytes(StandardCharsets.US_ASCII)), close);
        assertEquals("hello\n", ok(admin("sol")).out());
    }

    @Test
    void usageErrors() throws Exception {
        // An unknown command, and a call with no host and an empty password, both end with status
        // 64, the usage text on stderr and nothing on stdout.
        for (Result result : List.of(admin("bogus"), run("", "-U", "admin", "device-id"))) {
            assertEquals(64, result.status());
            assertTrue(result.err().contains(IpmiCli.USAGE), result.err());
            assertEquals("", result.out());
        }
    }

    @Test
    void refusedLogin() throws Exception {
        Result result = run("wrong", "-H", "127.0.0.1", "-p", String.valueOf(bmc.port()),
                "-U", StandInBmc.ADMIN, "device-id");
        // A wrong password ends with status 77 and an error line prefixed with the program name.
        assertEquals(77, result.status());
        assertTrue(result.err().startsWith("ipmicli: "), result.err());
    }
}
