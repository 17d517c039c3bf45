package org.brilevio.ipmi.client;

/**
 * Status of a sensor, reduced from its threshold state. The asserted states themselves are in
 * {@link Sensor#states()}.
 */
public enum SensorStatus {

    /** No threshold crossed, or a valid sensor without thresholds. */
    OK,
    /** A non-critical threshold is crossed. */
    NON_CRITICAL,
    /** A critical threshold is crossed. */
    CRITICAL,
    /** A non-recoverable threshold is crossed. */
    NON_RECOVERABLE,
    /** Reading unavailable or not valid, or threshold state not recognized. */
    UNAVAILABLE

}
