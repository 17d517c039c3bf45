package org.brilevio.ipmi.client;

import java.time.Duration;

/**
 * Builder for a SoL console: an optional timeout, then {@link #open()}.
 */
public final class SolRequest {

    private final IpmiClient client;
    private Duration timeout;

    SolRequest(final IpmiClient client) {
        this.client = client;
    }

    /**
     * Bounds the opening.
     *
     * @param timeout maximum duration, as checked by the client
     * @return this builder
     */
    public SolRequest timeout(final Duration timeout) {
        // The timeout stays null when this is not called, and openSol then receives null.
        this.timeout = IpmiClient.checkTimeout(timeout, "timeout");
        return this;
    }

    /**
     * Opens the console; close it with {@link SolConsole#close()} when done.
     *
     * @return the open console
     */
    public SolConsole open() {
        return client.openSol(timeout);
    }

}
