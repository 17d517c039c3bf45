/*
 * Keeps the sensors and the skipped SDR records in two copied, unmodifiable lists; indexing and
 * size read only the sensors, so skipped records never count as list elements.
 */
package org.brilevio.ipmi.client;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An unmodifiable list of {@link Sensor}s, plus the {@link #skippedRecords()} that were not turned
 * into sensors.
 */
public final class SensorList extends AbstractList<Sensor> {

    private final List<Sensor> sensors;
    private final List<SkippedRecord> skippedRecords;

    SensorList(final List<Sensor> sensors, final List<SkippedRecord> skippedRecords) {
        // Copying before wrapping keeps later changes to the caller's lists out of this list.
        this.sensors = Collections.unmodifiableList(new ArrayList<>(sensors));
        this.skippedRecords = Collections.unmodifiableList(new ArrayList<>(skippedRecords));
    }

    @Override
    public Sensor get(final int index) {
        return sensors.get(index);
    }

    @Override
    public int size() {
        return sensors.size();
    }

    /** SDR records that were skipped. */
    public List<SkippedRecord> skippedRecords() {
        return skippedRecords;
    }

    @Override
    public String toString() {
        // For example, 3 sensors and 2 skipped records give "3 sensor(s), 2 SDR record(s) skipped:
        // [...]"; the skipped part is dropped when none were skipped.
        return sensors.size() + " sensor(s)"
                + (skippedRecords.isEmpty() ? "" : ", " + skippedRecords.size() + " SDR record(s) skipped")
                + ": " + sensors;
    }

}
