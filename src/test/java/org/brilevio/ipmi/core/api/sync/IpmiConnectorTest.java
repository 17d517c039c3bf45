/*
 * Exercises IpmiConnector directly against one StandInBmc shared by the class, covering
 * cipher-suite discovery, sessions over suites 3 and 8, wrong passwords, privilege limits and use
 * after closing. A new connector is built before each test, with a timeout of 1000 and two
 * retries, and torn down after it, so no handle or session carries over between tests. connect()
 * makes a handle for a fixed suite and level, and open() then authenticates it, the order every
 * session test follows before sending commands.
 */
package org.brilevio.ipmi.core.api.sync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.brilevio.ipmi.StandInBmc;
import org.brilevio.ipmi.core.api.async.ConnectionHandle;
import org.brilevio.ipmi.core.coding.commands.PrivilegeLevel;
import org.brilevio.ipmi.core.coding.commands.app.GetDeviceId;
import org.brilevio.ipmi.core.coding.commands.session.AuthenticationException;
import org.brilevio.ipmi.core.coding.commands.session.SetSessionPrivilegeLevel;
import org.brilevio.ipmi.core.coding.payload.lan.IPMIException;
import org.brilevio.ipmi.core.coding.security.CipherSuite;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class IpmiConnectorTest {

    private static StandInBmc bmc;
    private IpmiConnector connector;

    @BeforeAll
    static void startBmc() throws Exception {
        bmc = StandInBmc.start();
    }

    @AfterAll
    static void stopBmc() throws Exception {
        bmc.close();
    }

    @BeforeEach
    void createConnector() throws Exception {
        connector = new IpmiConnector(0, 0);
        connector.setTimeout(1000);
        connector.setRetries(2);
    }

    @AfterEach
    void tearDown() {
        connector.tearDown();
    }

    private ConnectionHandle connect(int suite, PrivilegeLevel level) {
        return connector.createConnection(InetAddress.getLoopbackAddress(), bmc.port(), CipherSuite.forId(suite), level);
    }

    private void open(ConnectionHandle handle, String user, String password) throws Exception {
        connector.openSession(handle, user, password.getBytes(StandardCharsets.UTF_8), null);
    }

    @Test
    void sessionOverDiscoveredSuite() throws Exception {
        // The handle gets no suite or level here; the ones passed to
        // getChannelAuthenticationCapabilities are the ones the session opens with, as the
        // Administrator level checked after open() shows.
        ConnectionHandle handle = connector.createConnection(InetAddress.getLoopbackAddress(), bmc.port());
        List<CipherSuite> offered = connector.getAvailableCipherSuites(handle);
        // Of the preference 17, 3, ... the stand-in offers 3 first.
        assertFalse(offered.contains(CipherSuite.forId(17)));
        assertTrue(offered.contains(CipherSuite.forId(3)));

        assertTrue(connector.getChannelAuthenticationCapabilities(handle, CipherSuite.forId(3),
                PrivilegeLevel.Administrator).isIpmiv20Support());
        open(handle, StandInBmc.ADMIN, StandInBmc.ADMIN_PASSWORD);
        assertEquals(PrivilegeLevel.Administrator, handle.getPrivilegeLevel());
        assertEquals(0x1291, connector.sendMessage(handle, new GetDeviceId()).getManufacturerId());
        connector.closeSession(handle);
    }

    @Test
    void sessionOverSingleSuiteWithMd5AndAes() throws Exception {
        ConnectionHandle handle = connect(8, PrivilegeLevel.Operator);
        open(handle, StandInBmc.OPERATOR, StandInBmc.OPERATOR_PASSWORD);
        // Suite 8 must carry a full session, with a command answered, not just authenticate.
        assertTrue(connector.sendMessage(handle, new GetDeviceId()).isDeviceAvailable());
        connector.closeSession(handle);
    }

    @Test
    void wrongPasswordIsRefused() {
        ConnectionHandle handle = connect(3, PrivilegeLevel.User);
        // The refusal comes from openSession itself, so no command is ever sent on this handle.
        assertThrows(AuthenticationException.class, () -> open(handle, StandInBmc.USER, "wrong"));
    }

    @Test
    void privilegeAboveTheUserLimitIsRefused() throws Exception {
        // The stand-in does not cap a user at its own level, so the session's maximum set in RAKP 1 is
        // the limit here.
        ConnectionHandle handle = connect(3, PrivilegeLevel.Operator);
        open(handle, StandInBmc.USER, StandInBmc.USER_PASSWORD);
        IPMIException refusal = assertThrows(IPMIException.class,
                () -> connector.sendMessage(handle, new SetSessionPrivilegeLevel(PrivilegeLevel.Administrator)));
        // Raising the session to Administrator, above the Operator maximum it was opened with, is
        // refused with raw code 81h.
        assertEquals(0x81, refusal.getRawCode());
    }

    @Test
    void closedConnectionCannotBeUsed() throws Exception {
        ConnectionHandle handle = connect(3, PrivilegeLevel.User);
        // The handle takes the connector's timeout set in createConnector.
        assertEquals(1000, connector.getTimeout(handle));
        connector.closeConnection(handle);
        // Closing the same handle a second time raises no exception.
        connector.closeConnection(handle);
        // After closing, both reading the timeout and sending fail with IllegalStateException
        // instead of reaching the network.
        assertThrows(IllegalStateException.class, () -> connector.getTimeout(handle));
        assertThrows(IllegalStateException.class, () -> connector.sendMessage(handle, new GetDeviceId()));
    }
}
