/*
 * Maps each BMC state to its bit in the status byte. A received status byte is tested by ANDing it
 * with getMask, for example 40h for Nack.
 */
package org.brilevio.ipmi.core.coding.payload.sol;

/**
 * The states the BMC reports in a SOL packet, each a bit of the status byte.
 */
public enum SolStatus {
    Nack(6),
    CharacterTransferUnavailable(5),
    SolDeactivated(4),
    TransmitOverrun(3),
    Break(2);

    private final int bit;

    SolStatus(int bit) {
        this.bit = bit;
    }

    /**
     * @return the mask of the state in the status byte
     */
    public int getMask() {
        return 1 << bit;
    }
}
