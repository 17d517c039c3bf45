/*
 * Turns a sensor type code into a constant by ordinal lookup, with Oem as the last constant
 * marking the end of the assigned range.
 */
package org.brilevio.ipmi.core.coding.commands.sdr.record;

/**
 * The sensor type codes of IPMI 2.0 table 42-3, declared in code order so that the ordinal is the
 * code from 01h to 2Ch. {@link #Reserved} stands for 00h and every unassigned code, {@link #Oem}
 * for C0h to FFh.
 */
public enum SensorType {
    Reserved,
    Temperature,
    Voltage,
    Current,
    Fan,
    PhysicalSecurity,
    PlatformSecurity,
    Processor,
    PowerSupply,
    PowerUnit,
    CoolingDevice,
    OtherUnitsBasedSensor,
    Memory,
    DriveSlot,
    PostMemoryResize,
    SystemFirmwareProgress,
    EventLoggingDisabled,
    Watchdog1,
    SystemEvent,
    CriticalInterrupt,
    ButtonSwitch,
    ModuleBoard,
    MicrocontrollerCoprocessor,
    AddInCard,
    Chassis,
    ChipSet,
    OtherFru,
    CableInterconnect,
    Terminator,
    SystemBootInitiated,
    BootError,
    OsBoot,
    OsStop,
    SlotConnector,
    SystemAcpiPowerState,
    Watchdog2,
    PlatformAlert,
    EntityPresence,
    MonitorAsic,
    Lan,
    ManagementSubsystemHealth,
    Battery,
    SessionAudit,
    VersionChange,
    FruState,
    /**
     * Must stay last, because parseInt uses its ordinal, 2Dh, as the bound of the assigned codes.
     */
    Oem;

    private static final int FIRST_OEM_CODE = 0xc0;

    public static SensorType parseInt(int code) {
        if (code >= FIRST_OEM_CODE) {
            return Oem;
        }
        // Example: 07h gives Processor, and 2Dh to BFh give Reserved; code is expected to be 00h
        // or more, as it indexes values() directly.
        return code < Oem.ordinal() ? values()[code] : Reserved;
    }
}
