/*
 * Keeps a private copy of a Get Sensor Reading reply and interprets it on demand: the flags, the
 * raw or converted reading, the worst threshold crossed, and the list of asserted states. Getters
 * that need byte 2 or later check the length first, since some controllers stop after the flags.
 * Getters that read bytes 0 and 1 do not check.
 */
package org.brilevio.ipmi.core.coding.commands.sdr;

import java.util.ArrayList;
import java.util.List;

import org.brilevio.ipmi.core.coding.commands.ResponseData;
import org.brilevio.ipmi.core.coding.commands.sdr.record.FullSensorRecord;
import org.brilevio.ipmi.core.coding.commands.sdr.record.ReadingType;
import org.brilevio.ipmi.core.coding.commands.sdr.record.SensorState;
import org.brilevio.ipmi.core.coding.commands.sdr.record.SensorType;
import org.brilevio.ipmi.core.common.TypeConverter;

/**
 * A sensor reading: the raw reading, the flags (bit 6 scanning enabled, bit 5 reading
 * unavailable), then the threshold comparison status, or the asserted states of a discrete
 * sensor in bytes 3 and 4. Some controllers leave out bytes 3 and 4.
 */
public class GetSensorReadingResponseData implements ResponseData {

    /**
     * Event/reading type 01h is the threshold class, and any other value is treated as discrete.
     */
    private static final int THRESHOLD = 0x01;

    private final byte[] raw;

    public GetSensorReadingResponseData(byte[] data) {
        raw = data.clone();
    }

    /** @return the response data as received */
    public byte[] getRaw() {
        return raw.clone();
    }

    public boolean isSensorStateValid() {
        // Bit 5 set means the reading is unavailable, so a clear bit means the reading and states
        // hold.
        return (raw[1] & 0x20) == 0;
    }

    public boolean isScanningEnabled() {
        return (raw[1] & 0x40) != 0;
    }

    /** @return the raw reading, 0 to 255 */
    public int getPlainSensorReading() {
        return TypeConverter.byteToInt(raw[0]);
    }

    /** @return the reading in the units of the record */
    public double getSensorReading(FullSensorRecord record) {
        // The record supplies the conversion, and this class only hands it the raw value.
        return record.calcFormula(getPlainSensorReading());
    }

    /** @return the most severe threshold crossed, null without threshold comparison status */
    public SensorState getSensorState() {
        if (raw.length < 3) {
            return null;
        }
        // The byte stays signed here, but only bits 0 to 5 are tested, so the sign has no effect.
        final int status = raw[2];
        // Checks run from most to least severe, upper before lower at each level. Status 12h sets
        // bits 4 and 1 and yields AboveUpperCritical.
        if ((status & 0x20) != 0) {
            return SensorState.AboveUpperNonRecoverable;
        }
        if ((status & 0x04) != 0) {
            return SensorState.BelowLowerNonRecoverable;
        }
        if ((status & 0x10) != 0) {
            return SensorState.AboveUpperCritical;
        }
        if ((status & 0x02) != 0) {
            return SensorState.BelowLowerCritical;
        }
        if ((status & 0x08) != 0) {
            return SensorState.AboveUpperNonCritical;
        }
        return (status & 0x01) != 0 ? SensorState.BelowLowerNonCritical : SensorState.Ok;
    }

    /**
     * For a threshold sensor, the thresholds crossed, as the "going low" event of a lower
     * threshold and the "going high" event of an upper one; otherwise the asserted offsets (bits
     * 0-7 of byte 3, 8-14 of byte 4).
     */
    public List<ReadingType> getStatesAsserted(SensorType sensorType, int eventReadingType) {
        final List<ReadingType> states = new ArrayList<>();
        if (raw.length < 3) {
            return states;
        }
        final boolean threshold = eventReadingType == THRESHOLD;
        // Threshold sensors use only bits 0-5 of byte 2. Discrete sensors add the low 7 bits of
        // byte 3 as bits 8-14, or 0 when that byte is missing.
        final int bits = threshold ? raw[2] & 0x3f
                : TypeConverter.byteToInt(raw[2]) | (raw.length > 3 ? (raw[3] & 0x7f) << 8 : 0);
        for (int bit = 0; bit < 15; bit++) {
            // For a threshold sensor, byte 11h sets bits 0 and 4, which give offsets 0 and 2*4+1 =
            // 9.
            if ((bits & (1 << bit)) != 0) {
                // Threshold bits LNC, LCr, LNR, UNC, UCr, UNR give offsets 0, 2, 4, 7, 9, 11.
                final int offset = !threshold ? bit : bit < 3 ? 2 * bit : 2 * bit + 1;
                states.add(ReadingType.parse(sensorType, eventReadingType, offset));
            }
        }
        return states;
    }
}
