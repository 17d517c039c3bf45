/*
 * Maps a record type byte to its class, testing E0h before C0h because every code at or above E0h
 * is also at least C0h; for example D5h gives OemTimestamped, 02h gives System and 01h gives
 * Reserved.
 */
package org.brilevio.ipmi.core.coding.commands.sel;

/**
 * The type of a SEL record: a system event (02h), OEM timestamped (C0h-DFh), OEM non-timestamped
 * (E0h-FFh), or one of the other codes the specification reserves.
 */
public enum SelRecordType {
    System,
    OemTimestamped,
    OemNonTimestamped,
    Reserved;

    public static SelRecordType parseInt(int code) {
        if (code >= 0xe0) {
            return OemNonTimestamped;
        }
        if (code >= 0xc0) {
            return OemTimestamped;
        }
        return code == 0x02 ? System : Reserved;
    }
}
