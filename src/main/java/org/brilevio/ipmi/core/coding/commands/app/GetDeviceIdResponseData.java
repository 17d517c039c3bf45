/*
 * Decodes the data bytes of a Get Device ID reply into fields by fixed offset and bit mask. The
 * constructor checks the length and keeps its own copy, and each getter reads from that copy, so
 * later changes to the caller's array have no effect.
 */
package org.brilevio.ipmi.core.coding.commands.app;

import java.util.Arrays;

import org.brilevio.ipmi.core.coding.commands.ResponseData;
import org.brilevio.ipmi.core.common.TypeConverter;

public class GetDeviceIdResponseData implements ResponseData {
    public static final int MINIMUM_LENGTH = 11;
    public static final int LENGTH_WITH_AUXILIARY_REVISION = 15;

    private static final int MANUFACTURER_ID_OFFSET = 6;
    private static final int PRODUCT_ID_OFFSET = 9;

    private final byte[] raw;

    public GetDeviceIdResponseData(byte[] responseData) {
        if (responseData == null || responseData.length < MINIMUM_LENGTH) {
            throw new IllegalArgumentException("Invalid response payload length");
        }

        this.raw = responseData.clone();
    }

    public int getDeviceId() {
        return TypeConverter.byteToInt(raw[0]);
    }

    public int getDeviceRevision() {
        return raw[1] & 0b1111;
    }

    public boolean providesDeviceSdrs() {
        return (raw[1] & 0b1000_0000) != 0;
    }

    public boolean isDeviceAvailable() {
        return (raw[2] & 0b1000_0000) == 0;
    }

    public int getMajorFirmwareRevision() {
        return raw[2] & 0b0111_1111;
    }

    public int getMinorFirmwareRevision() {
        return TypeConverter.byteToInt(raw[3]);
    }

    public String getFirmwareRevision() {
        // The major revision is printed in decimal and the minor as two hex digits: major 2 and
        // minor byte 0x0A give "2.0a".
        return getMajorFirmwareRevision() + "." + String.format("%02x", getMinorFirmwareRevision());
    }

    public String getIpmiVersion() {
        // The low nibble comes before the dot: byte 0x51 gives "1.5".
        return (raw[4] & 0xf) + "." + ((raw[4] >> 4) & 0xf);
    }

    public byte getAdditionalDeviceSupport() {
        return raw[5];
    }

    public int getManufacturerId() {
        // Little-endian over bytes 6 to 8, taking only the low four bits of byte 8: 0x57, 0x01,
        // 0x00 gives 0x0157, which is 343.
        return TypeConverter.byteToInt(raw[MANUFACTURER_ID_OFFSET])
                | TypeConverter.byteToInt(raw[MANUFACTURER_ID_OFFSET + 1]) << 8
                | (raw[MANUFACTURER_ID_OFFSET + 2] & 0xf) << 16;
    }

    public int getProductId() {
        return TypeConverter.byteToInt(raw[PRODUCT_ID_OFFSET])
                | TypeConverter.byteToInt(raw[PRODUCT_ID_OFFSET + 1]) << 8;
    }

    public byte[] getAuxiliaryFirmwareRevision() {
        // Returns bytes 11 to 14 when at least 15 bytes are present, otherwise an empty array;
        // each call returns a new array.
        return raw.length >= LENGTH_WITH_AUXILIARY_REVISION
                ? Arrays.copyOfRange(raw, PRODUCT_ID_OFFSET + 2, PRODUCT_ID_OFFSET + 6)
                : new byte[0];
    }
}
