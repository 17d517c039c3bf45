/*
 * Decodes both fields once, at construction, from the first two reply bytes.
 */
package org.brilevio.ipmi.core.coding.commands.sdr;

import org.brilevio.ipmi.core.coding.commands.ResponseData;
import org.brilevio.ipmi.core.common.TypeConverter;

/**
 * The count asked for, then the flags whose bit 7 tells a dynamic sensor population.
 */
public class GetDeviceSdrInfoResponseData implements ResponseData {

    private final int count;
    private final boolean dynamicPopulation;

    /**
     * No length check is made: an array shorter than 2 bytes throws
     * ArrayIndexOutOfBoundsException, and null throws NullPointerException.
     */
    public GetDeviceSdrInfoResponseData(byte[] data) {
        count = TypeConverter.byteToInt(data[0]);
        dynamicPopulation = (data[1] & 0x80) != 0;
    }

    public int getCount() {
        return count;
    }

    /** @return true when the sensors, and so the SDRs, may come and go */
    public boolean isDynamicPopulation() {
        return dynamicPopulation;
    }
}
