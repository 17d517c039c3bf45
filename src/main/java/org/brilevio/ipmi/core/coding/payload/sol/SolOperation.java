/*
 * Maps each console request to its bit in the operation byte. getMask shifts 1 left by the bit, so
 * Break gives 10h, and masks are ORed together to request several operations.
 */
package org.brilevio.ipmi.core.coding.payload.sol;

/**
 * The operations a console asks of the BMC in a SOL packet, each a bit of the operation byte.
 */
public enum SolOperation {
    Nack(6),
    RingWor(5),
    Break(4),
    CtsPause(3),
    DropDcdDsr(2),
    FlushInbound(1),
    FlushOutbound(0);

    private final int bit;

    SolOperation(int bit) {
        this.bit = bit;
    }

    /**
     * @return the mask of the operation in the operation byte
     */
    public int getMask() {
        return 1 << bit;
    }
}
