package org.brilevio.ipmi.core.api.sol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import org.brilevio.ipmi.StandInBmc;
import org.brilevio.ipmi.core.api.async.ConnectionHandle;
import org.brilevio.ipmi.core.api.sync.IpmiConnector;
import org.brilevio.ipmi.core.coding.commands.PrivilegeLevel;
import org.brilevio.ipmi.core.coding.payload.sol.SolOperation;
import org.brilevio.ipmi.core.coding.security.CipherSuite;
import org.brilevio.ipmi.core.connection.Session;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SerialOverLanTest {

    private static StandInBmc bmc;
    private static IpmiConnector connector;

    @BeforeAll
    static void start() throws Exception {
        bmc = StandInBmc.start();
        connector = new IpmiConnector(0, 0);
    }

    @AfterAll
    static void stop() throws Exception {
        connector.tearDown();
        bmc.close();
    }

    private static Session session() throws Exception {
        ConnectionHandle handle = connector.createConnection(InetAddress.getLoopbackAddress(), bmc.port(),
                CipherSuite.forId(3), PrivilegeLevel.Administrator);
        return connector.openSession(handle, StandInBmc.ADMIN, StandInBmc.ADMIN_PASSWORD.getBytes(StandardCharsets.UTF_8),
                null);
    }

    @Test
    void carriesCharactersBothWaysAndOperations() throws Exception {
        Session session = session();
        SerialOverLan sol = new SerialOverLan(connector, session, PrivilegeLevel.Administrator,
                PrivilegeLevel.Administrator);
        try {
            // A read of zero bytes returns an empty array rather than blocking or failing.
            assertEquals(0, sol.readBytes(0).length);
            assertTrue(sol.writeBytes("echo me\n".getBytes(StandardCharsets.US_ASCII)));
            ByteArrayOutputStream echoed = new ByteArrayOutputStream();
            // Reads up to 64 bytes per pass, for at most 20 passes, until the echo appears; the
            // console may send other bytes around it, so only containment is checked.
            for (int i = 0; i < 20 && !echoed.toString(StandardCharsets.US_ASCII).contains("echo me"); i++) {
                echoed.writeBytes(sol.readBytes(64, 500));
            }
            assertTrue(echoed.toString(StandardCharsets.US_ASCII).contains("echo me"), echoed::toString);
            assertTrue(sol.invokeOperations(SolOperation.Break));

            // A second activation while the payload is active is refused without a cause, which lets
            // the client reclaim a stale instance.
            SOLException refused = assertThrows(SOLException.class, () -> new SerialOverLan(connector, session(),
                    PrivilegeLevel.Administrator, PrivilegeLevel.Administrator));
            // The refusal has no cause, which sets it apart from failures that wrap another
            // exception.
            assertNull(refused.getCause());
        } finally {
            sol.close();
        }
        // Activating again on the first session succeeds once close() has run, so close released
        // the payload.
        new SerialOverLan(connector, session, PrivilegeLevel.Administrator, PrivilegeLevel.Administrator).close();
    }
}
