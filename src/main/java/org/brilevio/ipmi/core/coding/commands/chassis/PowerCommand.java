/*
 * Chassis Control power commands; each code is sent as the single data byte of the request.
 */
package org.brilevio.ipmi.core.coding.commands.chassis;

/**
 * The power commands of Chassis Control.
 */
public enum PowerCommand {
    PowerDown(0),
    PowerUp(1),
    PowerCycle(2),
    HardReset(3),
    PulseDiagnosticInterrupt(4),
    SoftShutdown(5);

    private final int code;

    PowerCommand(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
