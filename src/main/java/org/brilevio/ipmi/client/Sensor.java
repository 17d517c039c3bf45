package org.brilevio.ipmi.client;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.OptionalInt;
import java.util.Set;
import java.util.function.ToDoubleFunction;

import org.brilevio.ipmi.core.coding.commands.sdr.GetSensorReadingResponseData;
import org.brilevio.ipmi.core.coding.commands.sdr.record.AbstractSensorRecord;
import org.brilevio.ipmi.core.coding.commands.sdr.record.EntityId;
import org.brilevio.ipmi.core.coding.commands.sdr.record.FullSensorRecord;
import org.brilevio.ipmi.core.coding.commands.sdr.record.InstanceModifierType;
import org.brilevio.ipmi.core.coding.commands.sdr.record.ReadingType;
import org.brilevio.ipmi.core.coding.commands.sdr.record.SensorReadingFactors;
import org.brilevio.ipmi.core.coding.commands.sdr.record.SensorRecord;
import org.brilevio.ipmi.core.coding.commands.sdr.record.SensorType;
import org.brilevio.ipmi.core.coding.commands.sdr.record.SensorUnit;
import org.brilevio.ipmi.core.common.TypeConverter;

/**
 * A sensor of the board with its reading, if any. When the reading is missing or not valid,
 * {@link #problem()} tells why.
 */
@SuppressFBWarnings(value = "EI_EXPOSE_REP", justification = "The decoded record and reading of the protocol core are handed out by reference for the callers that need their every field")
public final class Sensor {

    /** Letters of the alphabet, for the alpha designations of shared sensors (A to Z). */
    private static final int ALPHABET = 26;

    /** Value of the {@code eventReadingType} field for a threshold sensor. */
    private static final int THRESHOLD_EVENT_READING_TYPE = 0x01;

    private final AbstractSensorRecord record;
    private final int instance;
    private final GetSensorReadingResponseData reading;
    private final SensorReadingFactors factors;
    private final String problem;
    private final List<ReadingType> rawStates;
    private final List<String> states;

    private Sensor(final AbstractSensorRecord record, final int instance,
            final GetSensorReadingResponseData reading, final SensorReadingFactors factors,
            final String problem) {
        this.record = record;
        this.instance = instance;
        this.reading = reading;
        this.factors = factors;
        this.problem = problem;
        // States are decoded only from a valid reading. An absent or invalid reading gives an
        // empty list, and describeStates relies on that before it touches the reading.
        rawStates = reading != null && isValid(reading)
                ? Collections.unmodifiableList(reading.getStatesAsserted(record.getSensorType(),
                        record.getEventReadingType()))
                : Collections.emptyList();
        // This must come after rawStates is assigned, because describeStates reads it.
        states = Collections.unmodifiableList(describeStates());
    }

    /** The sensor of instance 0 of a record. */
    static Sensor of(final AbstractSensorRecord record, final GetSensorReadingResponseData reading,
            final SensorReadingFactors factors, final String problem) {
        return of(record, 0, reading, factors, problem);
    }

    /**
     * Builds the sensor of one instance; without a given problem, an invalid sensor state or
     * disabled scanning becomes the problem.
     */
    static Sensor of(final AbstractSensorRecord record, final int instance,
            final GetSensorReadingResponseData reading, final SensorReadingFactors factors,
            final String problem) {
        // A problem given by the caller always wins. The invalid state is tested before scanning,
        // so a sensor that is both unarmed and unscanned gets the re-arm message.
        String why = problem;
        if (why == null && reading != null) {
            if (!reading.isSensorStateValid()) {
                why = "The reading is not valid yet: the sensor is being re-armed or initialized";
            } else if (!reading.isScanningEnabled()) {
                why = "Sensor scanning is disabled";
            }
        }
        return new Sensor(record, instance, reading, factors, why);
    }

    /** Number of instances a record shares: at least one (a plain sensor). */
    static int instances(final AbstractSensorRecord record) {
        // A share count of 0, as in a plain record, still gives one instance.
        return Math.max(1, record.getShareCount());
    }

    /**
     * Name of one instance: lettered after the id-string modifiers when they are alphabetic,
     * numbered otherwise (trailing number summed, or the number appended after the name).
     */
    static String instanceName(final AbstractSensorRecord record, final int instance) {
        final String id = record.getName();
        if (instances(record) == 1) {
            return id;
        }
        // For example, a modifier offset of 0 and instance 2 give number 2, which becomes "C" in
        // the alpha case.
        final int number = record.getIdInstanceModifierOffset() + instance;
        if (record.getIdInstanceModifierType() == InstanceModifierType.Alpha) {
            // 0 gives A and 25 gives Z. Past Z, two letters are used: 26 gives "AA", 27 gives
            // "AB", 52 gives "BA".
            final String letters = number < ALPHABET
                    ? String.valueOf((char) ('A' + number))
                    : new String(new char[] {
                        (char) ('A' + (number / ALPHABET) - 1), (char) ('A' + (number % ALPHABET))
                    });
            return id.trim() + ' ' + letters;
        }
        // Numeric names: the trailing number is summed with the instance when the id-string
        // carries one, the modified number is appended after the name when it does not.
        final String base = id.trim();
        // After the loop, digits is where the run of trailing digits starts: "Fan 3" gives 4,
        // leaving "3".
        int digits = base.length();
        while (digits > 0 && Character.isDigit(base.charAt(digits - 1))) {
            digits--;
        }
        // Fewer than 10 digits keeps parseInt within int range. Only the instance is added here,
        // not the offset: "Fan 3" with instance 2 gives "Fan 5".
        if (digits < base.length() && base.length() - digits < 10) {
            return base.substring(0, digits) + (Integer.parseInt(base.substring(digits)) + instance);
        }
        // This covers no trailing digits, or ten or more: "CPU" with number 1 gives "CPU 1".
        return base + ' ' + number;
    }

    /** Whether a reading is usable: sensor state valid and scanning enabled. */
    static boolean isValid(final GetSensorReadingResponseData reading) {
        return reading.isSensorStateValid() && reading.isScanningEnabled();
    }

    /** Description of the asserted states: raw bytes for OEM types, wording otherwise. */
    private List<String> describeStates() {
        if (rawStates.isEmpty()) {
            return new ArrayList<>();
        }
        // For OEM types, a 3-byte response shows raw[2] alone. Otherwise raw[3] is shown before
        // raw[2]: raw[2]=0x12 and raw[3]=0x34 give "0x3412".
        if (ReadingType.isOem(record.getEventReadingType())) {
            final byte[] raw = reading.getRaw();
            return Collections.singletonList(raw.length == 3
                    ? String.format("0x%02x", raw[2]) : String.format("0x%02x%02x", raw[3], raw[2]));
        }
        final boolean threshold = record.getEventReadingType() == THRESHOLD_EVENT_READING_TYPE;
        // The LinkedHashSet drops duplicate wordings and keeps the order of rawStates.
        final Set<String> descriptions = new LinkedHashSet<>();
        for (final ReadingType state : rawStates) {
            // States without a description are left out.
            final String description = threshold
                    ? ReadingTypeDescription.describe(state) : ReadingTypeDescription.describeState(state);
            if (description != null) {
                descriptions.add(description);
            }
        }
        return new ArrayList<>(descriptions);
    }

    /** Sensor name, numbered or lettered according to {@code instance} for a shared sensor. */
    public String name() {
        return instanceName(record, instance);
    }

    /** Sensor number of the record plus the instance. */
    public int number() {
        // byteToInt reads the byte as unsigned: 0xF0 with instance 2 gives 242, not -14.
        return TypeConverter.byteToInt(record.getSensorNumber()) + instance;
    }

    /** Type of the sensor: {@link SensorType#Oem} keeps its raw code in {@link #typeCode()}. */
    public SensorType type() {
        return record.getSensorType();
    }

    /** Raw type code, distinct from {@link #type()} for the {@code Oem} and {@code Reserved} classes. */
    public int typeCode() {
        return record.getSensorTypeCode();
    }

    /**
     * Human type name: the type name, completed with the raw code when the type is Oem or
     * Reserved, so that two Oem sensors stay distinct.
     */
    static String typeName(final SensorType type, final int code) {
        return (type == SensorType.Oem || type == SensorType.Reserved)
                ? String.format("%s %02Xh", type, code) : type.name();
    }

    /** Type of entity of the sensor (board, power supply, processor…). */
    public EntityId entity() {
        return record.getEntityId();
    }

    /** Instance of the entity: base plus iteration for the sensors that follow the entity. */
    public int entityInstance() {
        // The instance is added only when the record says entity instances increment with each
        // shared sensor.
        return TypeConverter.byteToInt(record.getEntityInstanceNumber())
                + (record.isEntityInstanceIncrements() ? instance : 0);
    }

    /** Base unit of the reading. */
    public SensorUnit unit() {
        return record.getSensorBaseUnit();
    }

    /** Whether the reading is a percentage. */
    public boolean percentage() {
        return record.isPercentage();
    }

    /**
     * Value read, converted with this sensor's factors; empty when the reading is absent, when
     * the record is not a full one or has no analog reading, or when the conversion gives NaN.
     */
    public OptionalDouble reading() {
        final OptionalInt raw = rawReading();
        if (!raw.isPresent() || !(record instanceof FullSensorRecord)) {
            return OptionalDouble.empty();
        }
        final FullSensorRecord full = (FullSensorRecord) record;
        if (!full.hasAnalogReading()) {
            return OptionalDouble.empty();
        }
        // Without factors, the reading converts itself against the record. With factors, the raw
        // value goes through calcFormula.
        final double value = factors == null
                ? reading.getSensorReading(full)
                : full.calcFormula(raw.getAsInt(), factors);
        return Double.isNaN(value) ? OptionalDouble.empty() : OptionalDouble.of(value);
    }

    /** Raw reading; empty when the reading is absent or invalid. */
    public OptionalInt rawReading() {
        return reading != null && isValid(reading)
                ? OptionalInt.of(reading.getPlainSensorReading())
                : OptionalInt.empty();
    }

    /**
     * Status of the sensor; sensors without thresholds are reported OK whenever their reading is
     * valid.
     */
    public SensorStatus status() {
        if (reading == null || !isValid(reading)) {
            return SensorStatus.UNAVAILABLE;
        }
        // Non-threshold sensors, and threshold sensors with no decoded state, count as OK once the
        // reading is valid.
        if (record.getEventReadingType() != THRESHOLD_EVENT_READING_TYPE || reading.getSensorState() == null) {
            return SensorStatus.OK;
        }
        switch (reading.getSensorState()) {
            case AboveUpperNonRecoverable:
            case BelowLowerNonRecoverable:
                return SensorStatus.NON_RECOVERABLE;
            case AboveUpperCritical:
            case BelowLowerCritical:
                return SensorStatus.CRITICAL;
            case AboveUpperNonCritical:
            case BelowLowerNonCritical:
                return SensorStatus.NON_CRITICAL;
            case Ok:
                return SensorStatus.OK;
            // Any threshold state not listed above is reported as UNAVAILABLE.
            default:
                return SensorStatus.UNAVAILABLE;
        }
    }

    /** Asserted states, described in words. */
    public List<String> states() {
        return states;
    }

    /** Asserted states raw, for the callers that want their own wording or their own test. */
    public List<ReadingType> rawStates() {
        return rawStates;
    }

    /** Threshold {@code lnc} in sensor units; empty when absent, invalid, or sensor without reading. */
    public OptionalDouble lowerNonCritical() { return threshold(FullSensorRecord::getLowerNonCriticalThreshold); }

    /** Threshold {@code lcr} in sensor units; empty when absent, invalid, or sensor without reading. */
    public OptionalDouble lowerCritical() { return threshold(FullSensorRecord::getLowerCriticalThreshold); }

    /** Threshold {@code lnr} in sensor units; empty when absent, invalid, or sensor without reading. */
    public OptionalDouble lowerNonRecoverable() { return threshold(FullSensorRecord::getLowerNonRecoverableThreshold); }

    /** Threshold {@code unc} in sensor units; empty when absent, invalid, or sensor without reading. */
    public OptionalDouble upperNonCritical() { return threshold(FullSensorRecord::getUpperNonCriticalThreshold); }

    /** Threshold {@code ucr} in sensor units; empty when absent, invalid, or sensor without reading. */
    public OptionalDouble upperCritical() { return threshold(FullSensorRecord::getUpperCriticalThreshold); }

    /** Threshold {@code unr} in sensor units; empty when absent, invalid, or sensor without reading. */
    public OptionalDouble upperNonRecoverable() { return threshold(FullSensorRecord::getUpperNonRecoverableThreshold); }

    private OptionalDouble threshold(final ToDoubleFunction<FullSensorRecord> threshold) {
        // Thresholds come from the record alone, so they are returned even when no reading could
        // be taken.
        if (!(record instanceof FullSensorRecord) || !((FullSensorRecord) record).hasAnalogReading()) {
            return OptionalDouble.empty();
        }
        final double value = threshold.applyAsDouble((FullSensorRecord) record);
        return Double.isNaN(value) ? OptionalDouble.empty() : OptionalDouble.of(value);
    }

    /** Cause of a missing or unusable reading, or empty when there is none. */
    public Optional<String> problem() {
        return Optional.ofNullable(problem);
    }

    /** The SDR record behind the sensor. */
    public SensorRecord record() {
        return record;
    }

    /** Raw reading data behind this sensor, absent when none could be read. */
    public Optional<GetSensorReadingResponseData> readingData() {
        return Optional.ofNullable(reading);
    }

    private String unitText() {
        if (!percentage()) {
            return unit().name();
        }
        // Percentages show the percent sign, before the base unit if there is one.
        return unit() == SensorUnit.Unspecified ? "percent" : "% " + unit();
    }

    @Override
    public String toString() {
        final StringBuilder text = new StringBuilder(name())
                .append(" (").append(typeName(type(), typeCode())).append(", ")
                .append(entity()).append(' ').append(entityInstance()).append("): ");
        // A problem replaces the value, status and states in the text.
        if (problem != null) {
            return text.append(problem).toString();
        }
        final OptionalDouble value = reading();
        if (value.isPresent()) {
            text.append(value.getAsDouble()).append(' ').append(unitText())
                    .append(", ").append(status());
        } else {
            text.append(status());
        }
        if (!states.isEmpty()) {
            text.append(", states ").append(states);
        }
        return text.toString();
    }

}
