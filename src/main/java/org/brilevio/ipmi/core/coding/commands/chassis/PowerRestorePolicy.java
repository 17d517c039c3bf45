package org.brilevio.ipmi.core.coding.commands.chassis;

/**
 * Contains all possible value of power restore policy
 */
public enum PowerRestorePolicy {

    /* Possible policies */
    PoweredOff,
    PowerRestored,
    PoweredUp,
    /**
     * Unknown is declared last, so reordering the constants changes every ordinal.
     */
    Unknown;
}
