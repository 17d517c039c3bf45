/*
 * Test fixture that runs the BMC start script as a child process on two free loopback ports, waits
 * for its ready line in a log file, and stops it in close. start reserves a UDP port and a TCP
 * port, then frees both so the script can bind them. Tests connect to the UDP port, and the TCP
 * port is passed to the script as its second argument. The constants are the accounts of three
 * privilege levels that the tests log in with.
 */
package org.brilevio.ipmi;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

/**
 * The stand-in BMC of {@code stubs/bmc} (ipmi_sim, with socat as its serial console) on free loopback ports,
 * for tests: one start per test class. Its output goes to {@code target/stand-in-bmc-PORT.log}.
 */
public final class StandInBmc implements AutoCloseable {
    public static final String ADMIN = "admin";
    public static final String ADMIN_PASSWORD = "adminpass";
    public static final String OPERATOR = "operator";
    public static final String OPERATOR_PASSWORD = "operpass";
    public static final String USER = "user";
    public static final String USER_PASSWORD = "userpass";

    private final Process process;
    private final int port;

    private StandInBmc(Process process, int port) {
        this.process = process;
        this.port = port;
    }

    /**
     * Starts the stand-in BMC and waits until it answers on its UDP port.
     *
     * @throws IllegalStateException if it is not up within 20 s; the message holds its output
     */
    public static StandInBmc start() throws IOException, InterruptedException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        int port;
        int solPort;
        // Binding port 0 lets the system pick free ports. The try-with-resources closes both
        // sockets before the script starts, so the script can bind the same ports.
        try (DatagramSocket udp = new DatagramSocket(0, loopback); ServerSocket tcp = new ServerSocket(0, 1, loopback)) {
            port = udp.getLocalPort();
            solPort = tcp.getLocalPort();
        }
        // The UDP port in the file name keeps logs of concurrent test classes apart.
        Path log = Files.createDirectories(Path.of("target")).resolve("stand-in-bmc-" + port + ".log");
        Process process = new ProcessBuilder("stubs/bmc/start", String.valueOf(port), String.valueOf(solPort))
                .redirectErrorStream(true).redirectOutput(log.toFile()).start();
        StandInBmc bmc = new StandInBmc(process, port);
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
        // The script prints this line once ipmi_sim listens, that is once it has run the whole command file.
        while (!Files.readString(log).contains("stand-in BMC up")) {
            // An early exit of the script or the 20 s deadline ends the wait. close stops whatever
            // is left, and the log goes into the exception message.
            if (!process.isAlive() || System.nanoTime() > deadline) {
                bmc.close();
                throw new IllegalStateException("The stand-in BMC did not start:\n" + Files.readString(log));
            }
            // Rereads the whole log every 50 ms until the ready line shows up.
            Thread.sleep(50);
        }
        return bmc;
    }

    /** @return the UDP port of the BMC on 127.0.0.1 */
    public int port() {
        return port;
    }

    /** Stops ipmi_sim and socat (SIGTERM to the script, which stops both), forcibly after 10 s. */
    @Override
    public void close() throws InterruptedException {
        // destroy asks the script to terminate. After 10 s its descendants are killed forcibly
        // while it still exists to list them, and then the script itself.
        process.destroy();
        if (!process.waitFor(10, TimeUnit.SECONDS)) {
            process.descendants().forEach(ProcessHandle::destroyForcibly);
            process.destroyForcibly().waitFor();
        }
    }
}
