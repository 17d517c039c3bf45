/*
 * Session privilege levels with their wire codes; MaximumAvailable is declared last but has code
 * 0, so ordinal() never equals getCode().
 */
package org.brilevio.ipmi.core.coding.commands;

/**
 * The privilege levels of a session, lowest first.
 */
public enum PrivilegeLevel {
    Callback(1),
    User(2),
    Operator(3),
    Administrator(4),
    /**
     * Asks for the highest level that the user and the channel allow.
     */
    MaximumAvailable(0);

    private final int code;

    PrivilegeLevel(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
