package org.brilevio.ipmi.client;

import java.time.Duration;
import java.util.Objects;
import java.util.stream.Stream;

/**
 * Builder for a SEL read: an optional starting point, an optional timeout, then the read itself
 * ({@link #execute()} or {@link #stream()}).
 */
public final class SelRequest {

    /** Highest legal SEL record ID ({@code 0xFFFE}: {@code 0xFFFF} is the "last entry" sentinel). */
    private static final int HIGHEST_RECORD_ID = 0xFFFE;

    private final IpmiClient client;

    /**
     * -1 stands for no record ID. The two since methods keep at most one of since and sinceEntry
     * set, so the client gets one starting point or none.
     */
    private int since = -1;
    private SelEntry sinceEntry;
    private Duration timeout;

    SelRequest(final IpmiClient client) {
        this.client = client;
    }

    /**
     * Reads only the entries written after this one. Replaces any record ID given to
     * {@link #since(int)}.
     *
     * @param entry last entry already seen
     * @return this builder
     */
    public SelRequest since(final SelEntry entry) {
        sinceEntry = Objects.requireNonNull(entry, "entry");
        since = -1;
        return this;
    }

    /**
     * Reads only the entries after the record of this ID. Replaces any entry given to
     * {@link #since(SelEntry)}.
     *
     * @param recordId record ID to start after, between {@code 1} and {@code 0xFFFE}
     * @return this builder
     */
    public SelRequest since(final int recordId) {
        // This rejects 0 and the 0xFFFF sentinel, and anything wider, so only a real record ID is
        // passed on.
        if (recordId < 1 || recordId > HIGHEST_RECORD_ID) {
            throw new IllegalArgumentException("A SEL record ID is between 1 and " + HIGHEST_RECORD_ID + ": " + recordId);
        }
        since = recordId;
        sinceEntry = null;
        return this;
    }

    /**
     * Bounds the read.
     *
     * @param timeout maximum duration, as checked by the client
     * @return this builder
     */
    public SelRequest timeout(final Duration timeout) {
        this.timeout = IpmiClient.checkTimeout(timeout, "timeout");
        return this;
    }

    /**
     * Reads the whole selected range into memory.
     *
     * @return the entries read
     */
    public SelEntryList execute() {
        // Any part not set reaches the client as is: since -1, sinceEntry null, timeout null.
        return client.readSel(since, sinceEntry, timeout);
    }

    /**
     * Streams the selected range instead of loading it.
     *
     * @return the entries read
     */
    public Stream<SelEntry> stream() {
        return client.streamSel(since, sinceEntry, timeout);
    }

}
