/*
 * Decodes a full sensor record's analog fields from the superclass's data array. The factors are
 * unpacked once, in the constructor. calcFormula turns a raw byte into units in three steps: it
 * applies the analog data format, then the M, B and exponent arithmetic, then the linearization
 * function. The threshold getters run stored raw threshold bytes through the same calcFormula,
 * gated by the event/reading type and the readable mask.
 */
package org.brilevio.ipmi.core.coding.commands.sdr.record;

import org.brilevio.ipmi.core.common.TypeConverter;

/**
 * A full sensor record (type 01h): a compact record's fields plus the conversion of a raw reading
 * to units, y = L[(M x + B 10^K1) 10^K2], and the thresholds.
 */
public class FullSensorRecord extends AbstractSensorRecord {

    private static final int ID_STRING_INDEX = 47;
    private static final int THRESHOLD = 0x01;
    private static final int NO_ANALOG_READING = 3;
    private static final int ONES_COMPLEMENT = 1;
    private static final int TWOS_COMPLEMENT = 2;

    private final SensorReadingFactors factors;

    FullSensorRecord(byte[] recordData) {
        super(recordData, ID_STRING_INDEX);
        // Index 24 is spec byte 25, where the six factor bytes start.
        factors = new SensorReadingFactors(data, 24);
    }

    /** @return false when the analog data format (byte 21 bits 7:6) says there is no analog reading */
    public boolean hasAnalogReading() {
        return analogDataFormat() != NO_ANALOG_READING;
    }

    /** @return true for the OEM non-linear linearizations 70h-7Fh, whose factors vary with the reading */
    public boolean isNonLinear() {
        // linearization() is masked to 7 bits, so this means 70h to 7Fh.
        return linearization() >= 0x70;
    }

    /** Converts a raw reading (0 to 255) to units with the record's factors. */
    public double calcFormula(int raw) {
        return calcFormula(raw, factors);
    }

    /**
     * Converts a raw reading (0 to 255) to units with the given factors, as read for a non-linear
     * sensor by Get Sensor Reading Factors.
     *
     * @return the value, NaN for a reserved linearization
     */
    public double calcFormula(int raw, SensorReadingFactors factors) {
        final int x = switch (analogDataFormat()) {
            // -0 (FFh) is 0, so a negative value is one more than in 2's complement.
            case ONES_COMPLEMENT -> (byte) raw < 0 ? (byte) raw + 1 : raw & 0xff;
            // Sign-extends: raw FFh gives -1, and 80h gives -128.
            case TWOS_COMPLEMENT -> (byte) raw;
            // Unsigned, also for format 3: raw FFh gives 255.
            default -> raw & 0xff;
        };
        // Example: M 2, B -5, K1 1, K2 -1 and x 100 give (200 - 50) x 0.1 = 15.0.
        final double y = (factors.getM() * x + factors.getB() * Math.pow(10, factors.getBExponent()))
                * Math.pow(10, factors.getResultExponent());
        // For 70h to 7Fh no function is applied, and the result is the linear y of whichever
        // factors were passed.
        if (isNonLinear()) {
            return y;
        }
        return switch (linearization()) {
            case 0x00 -> y;
            // For y of 0 or below, the log cases give -Infinity or NaN, and 07h gives Infinity for
            // 0, as Math and double division do.
            case 0x01 -> Math.log(y);
            case 0x02 -> Math.log10(y);
            case 0x03 -> Math.log(y) / Math.log(2);
            case 0x04 -> Math.exp(y);
            case 0x05 -> Math.pow(10, y);
            case 0x06 -> Math.pow(2, y);
            case 0x07 -> 1 / y;
            case 0x08 -> y * y;
            case 0x09 -> y * y * y;
            case 0x0a -> Math.sqrt(y);
            case 0x0b -> Math.cbrt(y);
            default -> Double.NaN;
        };
    }

    public double getLowerNonCriticalThreshold() {
        return threshold(0, 41);
    }

    public double getLowerCriticalThreshold() {
        return threshold(1, 40);
    }

    public double getLowerNonRecoverableThreshold() {
        return threshold(2, 39);
    }

    public double getUpperNonCriticalThreshold() {
        return threshold(3, 38);
    }

    public double getUpperCriticalThreshold() {
        return threshold(4, 37);
    }

    public double getUpperNonRecoverableThreshold() {
        return threshold(5, 36);
    }

    /**
     * @param maskBit the threshold's bit in the readable threshold mask (byte 19)
     * @param index the index of the threshold's raw value
     * @return the threshold in units, NaN unless the sensor has thresholds and the mask makes it
     *         readable
     */
    private double threshold(int maskBit, int index) {
        // Index 18 is the readable mask, bit n per threshold; mask 12h leaves only lower critical
        // (bit 1) and upper critical (bit 4) readable, and the rest return NaN.
        if (getEventReadingType() != THRESHOLD || (data[18] & (1 << maskBit)) == 0) {
            return Double.NaN;
        }
        return calcFormula(TypeConverter.byteToInt(data[index]));
    }

    private int analogDataFormat() {
        // Bits 7:6 of spec byte 21; the value 0 takes calcFormula's unsigned default.
        return TypeConverter.byteToInt(data[20]) >> 6;
    }

    private int linearization() {
        // Spec byte 24; bit 7 is dropped.
        return data[23] & 0x7f;
    }
}
