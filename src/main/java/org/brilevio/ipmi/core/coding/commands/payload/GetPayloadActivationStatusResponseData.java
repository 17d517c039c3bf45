/*
 * Decodes the capacity nibble and the 16-bit activation mask, then keeps, in ascending order, the
 * instance numbers whose bit is clear.
 */
package org.brilevio.ipmi.core.coding.commands.payload;

import java.util.ArrayList;
import java.util.List;

import org.brilevio.ipmi.core.coding.commands.ResponseData;
import org.brilevio.ipmi.core.common.TypeConverter;

/**
 * The response to Get Payload Activation Status: the instance capacity, then one activation bit per
 * instance, instance 1 in bit 0 of the second byte.
 */
public class GetPayloadActivationStatusResponseData implements ResponseData {

    private final int instanceCapacity;
    private final List<Byte> availableInstances = new ArrayList<>();

    /**
     * @throws IllegalArgumentException when the data is null or shorter than 3 bytes
     */
    public GetPayloadActivationStatusResponseData(byte[] data) {
        if (data == null || data.length < 3) {
            throw new IllegalArgumentException("Get Payload Activation Status returns 3 bytes");
        }
        // Only the low 4 bits count, so the capacity is 0 to 15 and the loop never shifts past bit
        // 14.
        instanceCapacity = data[0] & 0x0f;
        // Byte 1 holds bits 0-7 and byte 2 bits 8-15, since the shift binds tighter than the OR.
        final int activated = TypeConverter.byteToInt(data[1]) | TypeConverter.byteToInt(data[2]) << 8;
        for (int instance = 1; instance <= instanceCapacity; instance++) {
            // With capacity 3, byte 1 05h and byte 2 00h, instances 1 and 3 are active, so only 2
            // is available.
            if ((activated & (1 << (instance - 1))) == 0) {
                availableInstances.add((byte) instance);
            }
        }
    }

    public int getInstanceCapacity() {
        return instanceCapacity;
    }

    /**
     * @return the instance numbers, from 1, that are not active
     */
    public List<Byte> getAvailableInstances() {
        // The stored list itself is returned, so changes by the caller show in later calls.
        return availableInstances;
    }
}
