/*
 * Unpacks, once and in the constructor, the four numbers calcFormula needs from six factor bytes
 * starting at a given offset. The tolerance and accuracy bits are masked off and not kept.
 */
package org.brilevio.ipmi.core.coding.commands.sdr.record;

/**
 * The conversion factors of a raw reading, laid out in 6 bytes as in a full sensor record (its
 * bytes 25 to 30) and in the Get Sensor Reading Factors response: M and B (10-bit, 2's
 * complement), with tolerance and accuracy, then the R (K2) and B (K1) exponents (4-bit, 2's
 * complement).
 */
public class SensorReadingFactors {

    private final int m;
    private final int b;
    private final int resultExponent;
    private final int bExponent;

    public SensorReadingFactors(byte[] data, int offset) {
        m = tenBits(data[offset], data[offset + 1]);
        b = tenBits(data[offset + 2], data[offset + 3]);
        // The arithmetic shifts keep the sign of each nibble.
        resultExponent = data[offset + 5] >> 4;
        // Example: byte E1h gives a result exponent of -2 and a B exponent of 1.
        bExponent = data[offset + 5] << 28 >> 28;
    }

    /** The 10-bit signed value of a LS byte and the top 2 bits of the next byte. */
    private static int tenBits(byte ls, byte ms) {
        // The top 2 bits of ms move to bits 31:30 and shift back to bits 9:8 with sign fill; ls
        // 05h with ms C0h gives -251.
        return ((ms & 0xc0) << 24 >> 22) | (ls & 0xff);
    }

    int getM() {
        return m;
    }

    int getB() {
        return b;
    }

    int getResultExponent() {
        return resultExponent;
    }

    int getBExponent() {
        return bExponent;
    }
}
