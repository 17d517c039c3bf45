package org.brilevio.ipmi.client;

import static org.brilevio.ipmi.StandInBmc.ADMIN;
import static org.brilevio.ipmi.StandInBmc.ADMIN_PASSWORD;
import static org.brilevio.ipmi.StandInBmc.OPERATOR;
import static org.brilevio.ipmi.StandInBmc.OPERATOR_PASSWORD;
import static org.brilevio.ipmi.StandInBmc.USER;
import static org.brilevio.ipmi.StandInBmc.USER_PASSWORD;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.brilevio.ipmi.StandInBmc;
import org.brilevio.ipmi.core.coding.commands.PrivilegeLevel;
import org.brilevio.ipmi.core.coding.commands.app.GetDeviceId;
import org.brilevio.ipmi.core.coding.commands.chassis.PowerCommand;
import org.brilevio.ipmi.core.coding.commands.sdr.record.ReadingType;
import org.brilevio.ipmi.core.coding.commands.sdr.record.SensorType;
import org.brilevio.ipmi.core.coding.commands.sdr.record.SensorUnit;
import org.brilevio.ipmi.core.coding.commands.sel.EventDirection;
import org.brilevio.ipmi.core.coding.payload.CompletionCode;
import org.brilevio.ipmi.core.coding.security.CipherSuite;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The client's jobs against the stand-in BMC, as a program calls them. */
class IpmiClientTest {

    private static final List<String> SENSORS = List.of("CPU Temp", "System Temp", "12V", "Fan 1", "PSU 1", "PSU 2",
            "Intrusion");

    private static StandInBmc bmc;
    /** Shared by the tests whose order does not matter; at Operator for the power actions. */
    private static IpmiClient client;

    @BeforeAll
    static void start() throws Exception {
        bmc = StandInBmc.start();
        // Operator is enough for chassisControl, while the User-level client in
        // maximumAvailableRaisesPrivilegeOnDemand is refused the same command.
        client = client(OPERATOR, OPERATOR_PASSWORD, PrivilegeLevel.Operator);
    }

    @AfterAll
    static void stop() throws Exception {
        client.close();
        bmc.close();
    }

    private static IpmiClient client(String user, String password, PrivilegeLevel level) {
        return IpmiClient.builder("127.0.0.1").port(bmc.port()).credentials(user, password.toCharArray())
                .privilege(level).build();
    }

    @Test
    void capabilities() {
        BmcCapabilities capabilities = client.capabilities();
        assertTrue(capabilities.ipmi20());
        // Suite 3 must be in the set and 17 must be absent; IpmiConnectorTest checks the same pair
        // at the connector level.
        assertTrue(capabilities.cipherSuites().contains(CipherSuite.forId(3)));
        assertFalse(capabilities.cipherSuites().contains(CipherSuite.forId(17)));
    }

    @Test
    void deviceId() {
        DeviceId id = client.deviceId();
        assertEquals(0, id.id());
        assertEquals("9.08", id.firmwareRevision());
        assertEquals("2.0", id.ipmiVersion());
        assertEquals(0x1291, id.manufacturerId());
        assertEquals(0xF02, id.productId());
    }

    /** Leaves the power off, as the stand-in starts. */
    @Test
    void chassisPower() {
        assertFalse(client.chassisStatus().powerOn());
        client.chassisControl(PowerCommand.PowerUp);
        assertTrue(client.chassisStatus().powerOn());
        client.chassisControl(PowerCommand.PowerDown);
        assertFalse(client.chassisStatus().powerOn());
        // With the power off, a power cycle is refused with IllegalStateException, and the check
        // after it proves the refusal left the power unchanged.
        assertThrows(IllegalStateException.class, () -> client.chassisControl(PowerCommand.PowerCycle));
        assertFalse(client.chassisStatus().powerOn());
    }

    @Test
    void identify() {
        // The stand-in does not report the identify state: its acceptance is what is checked.
        client.chassisIdentify(5);
        // The unlimited form must be accepted as well as the timed one; neither returns a value to
        // check.
        client.chassisIdentifyForever();
    }

    @Test
    void sensors() {
        SensorList all = client.sensors().execute();
        assertEquals(SENSORS, all.stream().map(Sensor::name).collect(Collectors.toList()));
        // Readings are OptionalDouble, so getAsDouble throws if the sensor has no reading, and
        // they are compared with a tolerance of 1e-9.
        assertEquals(45.0, all.get(0).reading().getAsDouble(), 1e-9);
        assertEquals(SensorUnit.DegreesC, all.get(0).unit());
        assertEquals(SensorStatus.OK, all.get(0).status());
        assertEquals(90.0, all.get(0).upperCritical().getAsDouble(), 1e-9);
        assertEquals(95.0, all.get(1).reading().getAsDouble(), 1e-9);
        // System Temp at 95 reads CRITICAL, while CPU Temp at 45, under its upper critical of 90,
        // reads OK.
        assertEquals(SensorStatus.CRITICAL, all.get(1).status());
        assertEquals(12.0, all.get(2).reading().getAsDouble(), 1e-9);
        assertEquals(SensorUnit.Volts, all.get(2).unit());
        assertEquals(4800.0, all.get(3).reading().getAsDouble(), 1e-9);
        assertEquals(SensorUnit.Rpm, all.get(3).unit());

        // names() narrows the query to the one matching sensor, which still carries its sensor
        // number and its raw discrete states in the order shown.
        List<Sensor> psu2 = client.sensors().names("PSU 2").execute();
        assertEquals(1, psu2.size());
        assertEquals(0x11, psu2.get(0).number());
        assertEquals(List.of(ReadingType.PowerSupplyPresenceDetected, ReadingType.PowerSupplyFailureDetected),
                psu2.get(0).rawStates());

        // The stream form is closed by try-with-resources and must give the same names in the same
        // order as execute().
        try (Stream<Sensor> stream = client.sensors().stream()) {
            assertEquals(SENSORS, stream.map(Sensor::name).collect(Collectors.toList()));
        }
    }

    @Test
    void frus() {
        FruList all = client.frus().execute();
        // FRU 1 comes before FRU 0, so all.get(0) is the PSU and not the board.
        assertEquals(List.of(1, 0), all.stream().map(Fru::id).collect(Collectors.toList()));
        Fru psu = all.get(0);
        assertEquals("PSU 1 FRU", psu.name());
        assertEquals("Stand-in PSU", psu.model());
        assertEquals("PSU-500", psu.partNumber());
        assertEquals("PSU0001", psu.serialNumber());

        // ids(0) narrows the query to the board alone; its chassis and board areas are Optionals
        // that must be present, and complete() must hold.
        List<Fru> board = client.frus().ids(0).execute();
        assertEquals(1, board.size());
        assertEquals("Stand-in Board", board.get(0).name());
        assertEquals("Example Inc.", board.get(0).manufacturer());
        assertEquals("Stand-in Server", board.get(0).model());
        assertEquals("PRT-3000", board.get(0).partNumber());
        assertEquals("PS123456", board.get(0).serialNumber());
        assertEquals("CH-1000", board.get(0).chassis().orElseThrow().getChassisPartNumber());
        assertEquals("12345678", board.get(0).board().orElseThrow().getBoardSerialNumber());
        assertTrue(board.get(0).complete());

        try (Stream<Fru> stream = client.frus().stream()) {
            assertEquals(List.of("PSU 1 FRU", "Stand-in Board"), stream.map(Fru::name).collect(Collectors.toList()));
        }
    }

    @Test
    void sel() {
        // The stand-in lacks Get SEL Time UTC Offset and refuses it below Administrator with D4h.
        try (IpmiClient admin = client(ADMIN, ADMIN_PASSWORD, PrivilegeLevel.Administrator)) {
            // The SEL is read through its own Administrator client, which closes when the try
            // block ends, so the shared Operator client is never used here.
            SelEntryList all = admin.sel().execute();
            assertEquals(List.of(1, 2, 3, 4), ids(all));
            SelEntry temp = all.get(0);
            assertEquals(SensorType.Temperature, temp.sensorType().orElseThrow());
            assertEquals(2, temp.sensorNumber().getAsInt());
            assertEquals(ReadingType.UpperCriticalGoingHigh, temp.event().orElseThrow());
            assertEquals(EventDirection.Assertion, temp.direction().orElseThrow());
            assertTrue(temp.timestamp().isEmpty());
            assertEquals(ReadingType.PowerSupplyFailureDetected, all.get(1).event().orElseThrow());
            assertEquals(EventDirection.Deassertion, all.get(2).direction().orElseThrow());
            assertEquals(0x1291, all.get(3).manufacturerId().getAsInt());
            assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6}, all.get(3).oemData());
            // since() is exclusive and takes either an entry or a bare ID: anchored on the entry
            // with ID 2 it returns 3 and 4, and anchored on ID 3 it returns only 4.
            assertEquals(List.of(3, 4), ids(admin.sel().since(all.get(1)).execute()));
            assertEquals(List.of(4), ids(admin.sel().since(3).execute()));
            try (Stream<SelEntry> stream = admin.sel().stream()) {
                assertEquals(List.of(1, 2, 3, 4), ids(stream.collect(Collectors.toList())));
            }
        }
    }

    /**
     * Reduces entries to their IDs so that whole lists can be compared in one assertion.
     */
    private static List<Integer> ids(List<SelEntry> entries) {
        return entries.stream().map(SelEntry::id).collect(Collectors.toList());
    }

    @Test
    void commandAndRawRequest() {
        assertEquals(0xF02, client.send(new GetDeviceId()).getProductId());

        // In the IPMI standard, 06h and 01h are the network function and command of Get Device ID,
        // so the raw answer must match what deviceId() decoded; data() starts after the completion
        // code, which is read separately.
        RawResponse raw = client.raw(0x06, 0x01).execute();
        assertEquals(CompletionCode.Ok, raw.completionCode());
        // Device ID 0, then manufacturer 001291h at bytes 6 to 8, little-endian.
        assertEquals(0, raw.data()[0]);
        assertArrayEquals(new byte[] {(byte) 0x91, 0x12, 0x00}, Arrays.copyOfRange(raw.data(), 6, 9));
    }

    /** The only SOL console of the class: the stand-in drops the first packet of a second one. */
    @Test
    void solConsoleEchoes() throws Exception {
        byte[] text = "hello console\r".getBytes(StandardCharsets.US_ASCII);
        ByteArrayOutputStream echoed = new ByteArrayOutputStream();
        try (SolConsole console = client.sol().open()) {
            console.output().write(text);
            byte[] buffer = new byte[64];
            // A read may return fewer bytes than were written, so the loop runs until as many
            // bytes as were sent have arrived; a count of zero or -1 fails at once instead of
            // looping forever.
            while (echoed.size() < text.length) {
                int count = console.input().read(buffer);
                assertTrue(count > 0, "the console ended before the echo");
                echoed.write(buffer, 0, count);
            }
        }
        assertArrayEquals(text, echoed.toByteArray());
    }

    @Test
    void wrongPasswordIsRefused() {
        // Building the client with the wrong password raises no error; IpmiAuthenticationException
        // comes from the first call.
        try (IpmiClient wrong = client(USER, "not" + USER_PASSWORD, PrivilegeLevel.User)) {
            assertThrows(IpmiAuthenticationException.class, wrong::deviceId);
        }
    }

    @Test
    void maximumAvailableRaisesPrivilegeOnDemand() {
        try (IpmiClient user = client(USER, USER_PASSWORD, PrivilegeLevel.User);
                IpmiClient maximum = client(ADMIN, ADMIN_PASSWORD, PrivilegeLevel.MaximumAvailable)) {
            // A client fixed at User is refused Power Down with InsufficientPrivilege, while
            // MaximumAvailable lets the Administrator client raise its level for the same command;
            // the power is already off, so it stays off for the other tests.
            IpmiCompletionCodeException refused = assertThrows(IpmiCompletionCodeException.class,
                    () -> user.chassisControl(PowerCommand.PowerDown));
            assertEquals(CompletionCode.InsufficientPrivilege, refused.completionCode());
            maximum.chassisControl(PowerCommand.PowerDown);
        }
    }

    @Test
    void closedClientRefusesOperations() {
        IpmiClient closed = client(USER, USER_PASSWORD, PrivilegeLevel.User);
        // One successful call comes first, so the later IllegalStateException comes from close()
        // and not from a session that never opened.
        assertEquals(0x1291, closed.deviceId().manufacturerId());
        closed.close();
        assertThrows(IllegalStateException.class, closed::deviceId);
    }
}
