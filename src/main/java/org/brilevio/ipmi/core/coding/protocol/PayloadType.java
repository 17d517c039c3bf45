/*
 * Names the payload types by the codes found in the low 6 bits of the payload type byte.
 */
package org.brilevio.ipmi.core.coding.protocol;

/**
 * The payload types of an RMCP+ session message.
 */
public enum PayloadType {
    Ipmi(0x00),
    Sol(0x01),
    Oem(0x02),
    RmcpOpenSessionRequest(0x10),
    RmcpOpenSessionResponse(0x11),
    Rakp1(0x12),
    Rakp2(0x13),
    Rakp3(0x14),
    Rakp4(0x15);

    private final int code;

    PayloadType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * @return the payload type of the 6-bit code
     * @throws IllegalArgumentException for a code that is not listed
     */
    public static PayloadType parseInt(int code) {
        // Searches the nine constants in order; a code not among them, such as 03h or 20h, ends in
        // the exception below.
        for (PayloadType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        throw new IllegalArgumentException("Invalid payload type: " + code);
    }
}
