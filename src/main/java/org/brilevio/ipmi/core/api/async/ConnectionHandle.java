/*
 * Base for the object a connector keeps for each connection. Its number is fixed at construction.
 * Its privilege level is volatile, so a change made by a subclass on one thread is seen by readers
 * on other threads.
 */
package org.brilevio.ipmi.core.api.async;

import org.brilevio.ipmi.core.coding.commands.PrivilegeLevel;

/**
 * A connection of a connector to a BMC; there is one object per connection.
 */
public abstract class ConnectionHandle {

    private final int handle;
    private volatile PrivilegeLevel privilegeLevel;

    protected ConnectionHandle(int handle, PrivilegeLevel privilegeLevel) {
        this.handle = handle;
        this.privilegeLevel = privilegeLevel;
    }

    /**
     * @return the number of the connection, unique within its connector
     */
    public int getHandle() {
        return handle;
    }

    /**
     * @return the privilege level requested for the session
     */
    public PrivilegeLevel getPrivilegeLevel() {
        return privilegeLevel;
    }

    /**
     * Protected, so public callers can only read the level.
     */
    protected void setPrivilegeLevel(PrivilegeLevel privilegeLevel) {
        this.privilegeLevel = privilegeLevel;
    }
}
