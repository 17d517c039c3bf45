package org.brilevio.ipmi.client;

/**
 * An SDR record that was skipped, with the reason.
 */
public final class SkippedRecord {

    private final int recordId;
    private final int recordType;
    private final String reason;

    SkippedRecord(final int recordId, final int recordType, final String reason) {
        this.recordId = recordId;
        this.recordType = recordType;
        this.reason = reason;
    }

    /** The record ID, as the SDR repository addresses it. */
    public int recordId() {
        return recordId;
    }

    /** The record type, or a negative value when it is unknown. */
    public int recordType() {
        return recordType;
    }

    /** Why the record was skipped. */
    public String reason() {
        return reason;
    }

    @Override
    public String toString() {
        // The record ID is shown as four hex digits: 0x12 gives "SDR record 0012h". The type part
        // is left out when it is negative.
        return String.format("SDR record %04Xh", recordId)
                + (recordType < 0 ? "" : String.format(" (type %02Xh)", recordType))
                + ": " + reason;
    }

}
