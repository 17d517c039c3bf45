/*
 * Keeps only the factors, and the next-reading byte is read past and dropped.
 */
package org.brilevio.ipmi.core.coding.commands.sdr;

import org.brilevio.ipmi.core.coding.commands.ResponseData;
import org.brilevio.ipmi.core.coding.commands.sdr.record.SensorReadingFactors;

/**
 * The next raw reading whose factors differ, then the 6 factor bytes.
 */
public class GetSensorReadingFactorsResponseData implements ResponseData {

    private final SensorReadingFactors factors;

    public GetSensorReadingFactorsResponseData(byte[] data) {
        // Index 1 skips byte 0, the next raw reading, so SensorReadingFactors starts at the first
        // factor byte.
        factors = new SensorReadingFactors(data, 1);
    }

    public SensorReadingFactors getFactors() {
        return factors;
    }
}
