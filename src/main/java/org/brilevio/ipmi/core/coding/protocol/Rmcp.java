/*
 * Writes and checks the fixed RMCP header that both v1.5 and v2.0 messages start with.
 */
package org.brilevio.ipmi.core.coding.protocol;

/**
 * The RMCP header of every IPMI datagram: version 06h, a reserved byte, sequence number FFh (no
 * RMCP acknowledgement) and message class 07h (IPMI).
 */
final class Rmcp {

    static final int HEADER_LENGTH = 4;

    private static final byte VERSION = 0x06;
    private static final byte NO_ACK_SEQUENCE = (byte) 0xff;
    private static final byte CLASS_IPMI = 0x07;

    private Rmcp() {
    }

    static void writeHeader(byte[] message) {
        message[0] = VERSION;
        // Byte 1 is not written; it relies on the array being newly created and therefore zero.
        message[2] = NO_ACK_SEQUENCE;
        message[3] = CLASS_IPMI;
    }

    /**
     * @return whether the datagram starts with the RMCP header of an IPMI message
     */
    static boolean isIpmi(byte[] datagram, int length) {
        // The length must exceed 4 so that at least one byte follows the header; bytes 1 and 2 are
        // not compared.
        return length > HEADER_LENGTH && datagram[0] == VERSION && datagram[3] == CLASS_IPMI;
    }
}
