/*
 * Maps an event/reading type, a sensor type and an offset to one named constant. Generic constants
 * carry their event/reading type and no sensor type. Sensor-specific ones carry a sensor type and
 * the fixed type 6Fh, which their constructor sets. parse first sends every OEM type to
 * UnknownOEMEvent, then scans the constants in declaration order and returns the first whose keys
 * all match, comparing the sensor type only for 6Fh. Anything unmatched becomes Unknown, so parse
 * never returns null.
 */
package org.brilevio.ipmi.core.coding.commands.sdr.record;

import static org.brilevio.ipmi.core.coding.commands.sdr.record.SensorType.*;

/**
 * An event or state offset: of a generic event/reading type (01h to 0Ch, IPMI 2.0 table 42-2), or
 * of a sensor type under the sensor-specific event/reading type 6Fh (table 42-3).
 */
public enum ReadingType {
    /** An offset of no known event/reading type, or of no sensor type known for it. */
    Unknown(-1, -1),
    /** Any offset of an OEM event/reading type (70h to 7Fh). */
    UnknownOEMEvent(-1, -1),
    // 01h, threshold
    LowerNonCriticalGoingLow(0x01, 0x00),
    /**
     * Threshold offsets pair up: even means going low and odd going high, and offset / 2 picks the
     * level in the order LNC, LC, LNR, UNC, UC, UNR, so 09h is level 4 going high,
     * UpperCriticalGoingHigh.
     */
    LowerNonCriticalGoingHigh(0x01, 0x01),
    LowerCriticalGoingLow(0x01, 0x02),
    LowerCriticalGoingHigh(0x01, 0x03),
    LowerNonRecoverableGoingLow(0x01, 0x04),
    LowerNonRecoverableGoingHigh(0x01, 0x05),
    UpperNonCriticalGoingLow(0x01, 0x06),
    UpperNonCriticalGoingHigh(0x01, 0x07),
    UpperCriticalGoingLow(0x01, 0x08),
    UpperCriticalGoingHigh(0x01, 0x09),
    UpperNonRecoverableGoingLow(0x01, 0x0a),
    UpperNonRecoverableGoingHigh(0x01, 0x0b),
    // 02h, DMI-based usage state
    TransitionToIdle(0x02, 0x00),
    /**
     * Type 02h has offsets 00h to 02h only; 03h, like every unlisted pair, parses to Unknown.
     */
    TransitionToActive(0x02, 0x01),
    TransitionToBusy(0x02, 0x02),
    // 03h, digital discrete
    StateDeasserted(0x03, 0x00),
    /**
     * In the digital discrete types 03h to 06h, offset 00h is the cleared state and 01h the set
     * one.
     */
    StateAsserted(0x03, 0x01),
    // 04h, digital discrete
    PredictiveFailureDeasserted(0x04, 0x00),
    PredictiveFailureAsserted(0x04, 0x01),
    // 05h, digital discrete
    LimitNotExceeded(0x05, 0x00),
    LimitExceeded(0x05, 0x01),
    // 06h, digital discrete
    PerformanceMet(0x06, 0x00),
    PerformanceLags(0x06, 0x01),
    // 07h, severity
    TransitionToOk(0x07, 0x00),
    /**
     * A target severity can appear twice, told apart by where the transition started: 01h and 04h
     * both enter non-critical, from OK and from a more severe state.
     */
    TransitionToNonCriticalFromOk(0x07, 0x01),
    TransitionToCriticalFromLessSevere(0x07, 0x02),
    TransitionToNonRecoverableFromLessSevere(0x07, 0x03),
    TransitionToNonCriticalFromMoreSevere(0x07, 0x04),
    TransitionToCriticalFromNonRecoverable(0x07, 0x05),
    TransitionToNonRecoverable(0x07, 0x06),
    Monitor(0x07, 0x07),
    Informational(0x07, 0x08),
    // 08h, availability
    DeviceRemoved(0x08, 0x00),
    /**
     * Types 08h and 09h each have just two offsets, with the absent or disabled state first.
     */
    DeviceInserted(0x08, 0x01),
    // 09h, availability
    DeviceDisabled(0x09, 0x00),
    DeviceEnabled(0x09, 0x01),
    // 0Ah, availability
    TransitionToRunning(0x0a, 0x00),
    TransitionToInTest(0x0a, 0x01),
    TransitionToPowerOff(0x0a, 0x02),
    TransitionToOnLine(0x0a, 0x03),
    TransitionToOffLine(0x0a, 0x04),
    TransitionToOffDuty(0x0a, 0x05),
    TransitionToDegraded(0x0a, 0x06),
    TransitionToPowerSave(0x0a, 0x07),
    /**
     * InstallError is the last 0Ah offset, so 09h and above parse to Unknown.
     */
    InstallError(0x0a, 0x08),
    // 0Bh, redundancy
    FullyRedundant(0x0b, 0x00),
    RedundancyLost(0x0b, 0x01),
    RedundancyDegraded(0x0b, 0x02),
    NonRedundantSufficientFromRedundant(0x0b, 0x03),
    NonRedundantSufficientFromInsufficient(0x0b, 0x04),
    NonRedundantInsufficient(0x0b, 0x05),
    /**
     * Offsets 06h and 07h both mean degraded, split by the state that was left.
     */
    RedundancyDegradedFromFullyRedundant(0x0b, 0x06),
    RedundancyDegradedFromNonRedundant(0x0b, 0x07),
    // 0Ch, acpi device power state
    D0PowerState(0x0c, 0x00),
    /**
     * D0 to D3 map one-to-one to offsets 00h to 03h.
     */
    D1PowerState(0x0c, 0x01),
    D2PowerState(0x0c, 0x02),
    D3PowerState(0x0c, 0x03),
    // Sensor-specific offsets (event/reading type 6Fh)
    GeneralChassisIntrusion(PhysicalSecurity, 0x00),
    DriveBayIntrusion(PhysicalSecurity, 0x01),
    IoCardAreaIntrusion(PhysicalSecurity, 0x02),
    ProcessorAreaIntrusion(PhysicalSecurity, 0x03),
    LanLeashLost(PhysicalSecurity, 0x04),
    UnauthorizedDock(PhysicalSecurity, 0x05),
    FanAreaIntrusion(PhysicalSecurity, 0x06),
    FrontPanelLockoutViolation(PlatformSecurity, 0x00),
    PreBootUserPasswordViolation(PlatformSecurity, 0x01),
    PreBootSetupPasswordViolation(PlatformSecurity, 0x02),
    PreBootNetworkPasswordViolation(PlatformSecurity, 0x03),
    OtherPreBootPasswordViolation(PlatformSecurity, 0x04),
    OutOfBandPasswordViolation(PlatformSecurity, 0x05),
    /**
     * Processor offsets run from 00h to 0Ch with no gap, so parse(Processor, 0x6f, 0x0d) finds
     * nothing and returns Unknown.
     */
    ProcessorIerr(Processor, 0x00),
    ProcessorThermalTrip(Processor, 0x01),
    ProcessorFrb1BistFailure(Processor, 0x02),
    ProcessorFrb2HangInPost(Processor, 0x03),
    ProcessorFrb3StartupFailure(Processor, 0x04),
    ProcessorConfigurationError(Processor, 0x05),
    ProcessorUncorrectableCpuComplexError(Processor, 0x06),
    ProcessorPresenceDetected(Processor, 0x07),
    ProcessorDisabled(Processor, 0x08),
    ProcessorTerminatorPresenceDetected(Processor, 0x09),
    ProcessorAutomaticallyThrottled(Processor, 0x0a),
    ProcessorUncorrectableMachineCheck(Processor, 0x0b),
    ProcessorCorrectableMachineCheck(Processor, 0x0c),
    /**
     * PowerSupply (08h by ordinal) has offsets 00h to 07h; a new offset needs only a new constant,
     * since parse scans them all.
     */
    PowerSupplyPresenceDetected(PowerSupply, 0x00),
    PowerSupplyFailureDetected(PowerSupply, 0x01),
    PowerSupplyPredictiveFailure(PowerSupply, 0x02),
    PowerSupplyInputLost(PowerSupply, 0x03),
    PowerSupplyInputLostOrOutOfRange(PowerSupply, 0x04),
    PowerSupplyInputOutOfRange(PowerSupply, 0x05),
    PowerSupplyConfigurationError(PowerSupply, 0x06),
    PowerSupplyInactive(PowerSupply, 0x07),
    PowerUnitPowerOff(PowerUnit, 0x00),
    PowerUnitPowerCycle(PowerUnit, 0x01),
    PowerUnit240VaPowerDown(PowerUnit, 0x02),
    PowerUnitInterlockPowerDown(PowerUnit, 0x03),
    PowerUnitAcLost(PowerUnit, 0x04),
    PowerUnitSoftPowerControlFailure(PowerUnit, 0x05),
    PowerUnitFailureDetected(PowerUnit, 0x06),
    PowerUnitPredictiveFailure(PowerUnit, 0x07),
    /**
     * Sensor types with no constants here, such as Temperature or Fan, always parse to Unknown
     * under 6Fh.
     */
    MemoryCorrectableEcc(Memory, 0x00),
    MemoryUncorrectableEcc(Memory, 0x01),
    MemoryParity(Memory, 0x02),
    MemoryScrubFailed(Memory, 0x03),
    MemoryDeviceDisabled(Memory, 0x04),
    MemoryCorrectableEccLoggingLimitReached(Memory, 0x05),
    MemoryPresenceDetected(Memory, 0x06),
    MemoryConfigurationError(Memory, 0x07),
    MemorySpare(Memory, 0x08),
    MemoryAutomaticallyThrottled(Memory, 0x09),
    MemoryCriticalOvertemperature(Memory, 0x0a),
    DrivePresence(DriveSlot, 0x00),
    DriveFault(DriveSlot, 0x01),
    DrivePredictiveFailure(DriveSlot, 0x02),
    DriveHotSpare(DriveSlot, 0x03),
    DriveConsistencyCheckInProgress(DriveSlot, 0x04),
    DriveInCriticalArray(DriveSlot, 0x05),
    DriveInFailedArray(DriveSlot, 0x06),
    DriveRebuildInProgress(DriveSlot, 0x07),
    DriveRebuildAborted(DriveSlot, 0x08),
    /**
     * SystemFirmwareProgress (0Fh by ordinal) has three offsets, so 03h and above give Unknown.
     */
    SystemFirmwareError(SystemFirmwareProgress, 0x00),
    SystemFirmwareHang(SystemFirmwareProgress, 0x01),
    FirmwareProgress(SystemFirmwareProgress, 0x02),
    CorrectableMemoryErrorLoggingDisabled(EventLoggingDisabled, 0x00),
    EventTypeLoggingDisabled(EventLoggingDisabled, 0x01),
    LogAreaCleared(EventLoggingDisabled, 0x02),
    AllEventLoggingDisabled(EventLoggingDisabled, 0x03),
    SelFull(EventLoggingDisabled, 0x04),
    SelAlmostFull(EventLoggingDisabled, 0x05),
    CorrectableMachineCheckLoggingDisabled(EventLoggingDisabled, 0x06),
    Watchdog1BiosReset(Watchdog1, 0x00),
    Watchdog1OsReset(Watchdog1, 0x01),
    Watchdog1OsShutDown(Watchdog1, 0x02),
    Watchdog1OsPowerDown(Watchdog1, 0x03),
    Watchdog1OsPowerCycle(Watchdog1, 0x04),
    Watchdog1OsNmi(Watchdog1, 0x05),
    Watchdog1OsExpired(Watchdog1, 0x06),
    Watchdog1OsPreTimeoutInterrupt(Watchdog1, 0x07),
    SystemReconfigured(SystemEvent, 0x00),
    OemSystemBootEvent(SystemEvent, 0x01),
    UndeterminedHardwareFailure(SystemEvent, 0x02),
    AuxiliaryLogEntryAdded(SystemEvent, 0x03),
    PefAction(SystemEvent, 0x04),
    TimestampClockSynch(SystemEvent, 0x05),
    FrontPanelNmi(CriticalInterrupt, 0x00),
    BusTimeout(CriticalInterrupt, 0x01),
    IoChannelCheckNmi(CriticalInterrupt, 0x02),
    SoftwareNmi(CriticalInterrupt, 0x03),
    PciPerr(CriticalInterrupt, 0x04),
    PciSerr(CriticalInterrupt, 0x05),
    EisaFailSafeTimeout(CriticalInterrupt, 0x06),
    BusCorrectableError(CriticalInterrupt, 0x07),
    BusUncorrectableError(CriticalInterrupt, 0x08),
    FatalNmi(CriticalInterrupt, 0x09),
    BusFatalError(CriticalInterrupt, 0x0a),
    BusDegraded(CriticalInterrupt, 0x0b),
    PowerButtonPressed(ButtonSwitch, 0x00),
    SleepButtonPressed(ButtonSwitch, 0x01),
    ResetButtonPressed(ButtonSwitch, 0x02),
    FruLatchOpen(ButtonSwitch, 0x03),
    FruServiceRequestButton(ButtonSwitch, 0x04),
    ChipSetSoftPowerControlFailure(ChipSet, 0x00),
    ChipSetThermalTrip(ChipSet, 0x01),
    CableConnected(CableInterconnect, 0x00),
    CableConfigurationError(CableInterconnect, 0x01),
    BootInitiatedByPowerUp(SystemBootInitiated, 0x00),
    BootInitiatedByHardReset(SystemBootInitiated, 0x01),
    BootInitiatedByWarmReset(SystemBootInitiated, 0x02),
    UserRequestedPxeBoot(SystemBootInitiated, 0x03),
    AutomaticBootToDiagnostic(SystemBootInitiated, 0x04),
    OsInitiatedHardReset(SystemBootInitiated, 0x05),
    OsInitiatedWarmReset(SystemBootInitiated, 0x06),
    SystemRestart(SystemBootInitiated, 0x07),
    NoBootableMedia(BootError, 0x00),
    NonBootableDisketteLeftInDrive(BootError, 0x01),
    PxeServerNotFound(BootError, 0x02),
    InvalidBootSector(BootError, 0x03),
    BootSourceSelectionTimeout(BootError, 0x04),
    /**
     * OsBoot offsets 00h to 06h are boot completions, and 07h to 0Ah are installation steps.
     */
    ABootCompleted(OsBoot, 0x00),
    CBootCompleted(OsBoot, 0x01),
    PxeBootCompleted(OsBoot, 0x02),
    DiagnosticBootCompleted(OsBoot, 0x03),
    CdRomBootCompleted(OsBoot, 0x04),
    RomBootCompleted(OsBoot, 0x05),
    BootCompletedDeviceNotSpecified(OsBoot, 0x06),
    OsInstallationStarted(OsBoot, 0x07),
    OsInstallationCompleted(OsBoot, 0x08),
    OsInstallationAborted(OsBoot, 0x09),
    OsInstallationFailed(OsBoot, 0x0a),
    CriticalStopDuringOsLoad(OsStop, 0x00),
    RunTimeCriticalStop(OsStop, 0x01),
    OsGracefulStop(OsStop, 0x02),
    OsGracefulShutdown(OsStop, 0x03),
    SoftShutdownByPef(OsStop, 0x04),
    AgentNotResponding(OsStop, 0x05),
    SlotFaultStatus(SlotConnector, 0x00),
    SlotIdentifyStatus(SlotConnector, 0x01),
    SlotDeviceInstalled(SlotConnector, 0x02),
    SlotReadyForInstallation(SlotConnector, 0x03),
    SlotReadyForRemoval(SlotConnector, 0x04),
    SlotPowerOff(SlotConnector, 0x05),
    SlotRemovalRequest(SlotConnector, 0x06),
    SlotInterlock(SlotConnector, 0x07),
    SlotDisabled(SlotConnector, 0x08),
    SlotHoldsSpare(SlotConnector, 0x09),
    AcpiS0Working(SystemAcpiPowerState, 0x00),
    AcpiS1(SystemAcpiPowerState, 0x01),
    AcpiS2(SystemAcpiPowerState, 0x02),
    AcpiS3(SystemAcpiPowerState, 0x03),
    AcpiS4(SystemAcpiPowerState, 0x04),
    AcpiS5SoftOff(SystemAcpiPowerState, 0x05),
    AcpiS4S5SoftOff(SystemAcpiPowerState, 0x06),
    AcpiG3MechanicalOff(SystemAcpiPowerState, 0x07),
    AcpiSleeping(SystemAcpiPowerState, 0x08),
    AcpiG1Sleeping(SystemAcpiPowerState, 0x09),
    AcpiS5ByOverride(SystemAcpiPowerState, 0x0a),
    AcpiLegacyOn(SystemAcpiPowerState, 0x0b),
    AcpiLegacyOff(SystemAcpiPowerState, 0x0c),
    /**
     * Offset 0Dh is skipped, so parse(SystemAcpiPowerState, 0x6f, 0x0d) returns Unknown, while 0Eh
     * gives AcpiUnknown.
     */
    AcpiUnknown(SystemAcpiPowerState, 0x0e),
    Watchdog2TimerExpired(Watchdog2, 0x00),
    Watchdog2HardReset(Watchdog2, 0x01),
    Watchdog2PowerDown(Watchdog2, 0x02),
    Watchdog2PowerCycle(Watchdog2, 0x03),
    /**
     * Watchdog2 jumps from 03h to 08h, so offsets 04h to 07h parse to Unknown.
     */
    Watchdog2TimerInterrupt(Watchdog2, 0x08),
    PlatformGeneratedPage(PlatformAlert, 0x00),
    PlatformGeneratedLanAlert(PlatformAlert, 0x01),
    PlatformEventTrap(PlatformAlert, 0x02),
    PlatformSnmpTrap(PlatformAlert, 0x03),
    EntityPresent(EntityPresence, 0x00),
    EntityAbsent(EntityPresence, 0x01),
    EntityDisabled(EntityPresence, 0x02),
    /**
     * Lan has just two offsets, with heartbeat lost first.
     */
    LanHeartbeatLost(Lan, 0x00),
    LanHeartbeat(Lan, 0x01),
    SensorAccessDegraded(ManagementSubsystemHealth, 0x00),
    ControllerAccessDegraded(ManagementSubsystemHealth, 0x01),
    ManagementControllerOffLine(ManagementSubsystemHealth, 0x02),
    ManagementControllerUnavailable(ManagementSubsystemHealth, 0x03),
    SensorFailure(ManagementSubsystemHealth, 0x04),
    FruFailure(ManagementSubsystemHealth, 0x05),
    BatteryLow(Battery, 0x00),
    BatteryFailed(Battery, 0x01),
    BatteryPresenceDetected(Battery, 0x02),
    SessionActivated(SessionAudit, 0x00),
    SessionDeactivated(SessionAudit, 0x01),
    InvalidUsernameOrPassword(SessionAudit, 0x02),
    InvalidPasswordDisable(SessionAudit, 0x03),
    HardwareChangeDetected(VersionChange, 0x00),
    FirmwareChangeDetected(VersionChange, 0x01),
    HardwareIncompatibilityDetected(VersionChange, 0x02),
    FirmwareIncompatibilityDetected(VersionChange, 0x03),
    InvalidHardwareVersion(VersionChange, 0x04),
    InvalidFirmwareVersion(VersionChange, 0x05),
    HardwareChangeSuccessful(VersionChange, 0x06),
    FirmwareChangeSuccessful(VersionChange, 0x07),
    FruNotInstalled(FruState, 0x00),
    FruInactive(FruState, 0x01),
    FruActivationRequested(FruState, 0x02),
    FruActivationInProgress(FruState, 0x03),
    FruActive(FruState, 0x04),
    FruDeactivationRequested(FruState, 0x05),
    FruDeactivationInProgress(FruState, 0x06),
    /**
     * The semicolon ends the constants. Each triple of type, sensor type and offset appears once;
     * a duplicate would never be returned, because parse takes the first match in declaration
     * order.
     */
    FruCommunicationLost(FruState, 0x07);

    /**
     * The one event/reading type for which parse compares sensor types.
     */
    private static final int SENSOR_SPECIFIC = 0x6f;

    /**
     * Holds -1 only in the two catch-all constants; codes from a byte, 00h to FFh, never equal it,
     * so those constants come only from parse's explicit returns.
     */
    private final int eventReadingType;
    /**
     * Null in every generic constant; parse compares against null there, so a generic offset
     * matches whatever sensor type is passed.
     */
    private final SensorType sensorType;
    private final int offset;

    /**
     * Generic constants: the null sensor type set here is what parse matches for non-6Fh types.
     */
    ReadingType(int eventReadingType, int offset) {
        this.eventReadingType = eventReadingType;
        this.sensorType = null;
        this.offset = offset;
    }

    /**
     * Sensor-specific constants: the event/reading type is always 6Fh.
     */
    ReadingType(SensorType sensorType, int offset) {
        this.eventReadingType = SENSOR_SPECIFIC;
        this.sensorType = sensorType;
        this.offset = offset;
    }

    /**
     * @return true for the OEM event/reading types, 70h to 7Fh
     */
    public static boolean isOem(int eventReadingType) {
        // Inclusive on both ends; 6Fh lies outside, so sensor-specific codes never count as OEM.
        return eventReadingType >= 0x70 && eventReadingType <= 0x7f;
    }

    /**
     * @param sensorType the sensor type, which matters only for event/reading type 6Fh
     * @return the offset's event or state; never null
     */
    public static ReadingType parse(SensorType sensorType, int eventReadingType, int offset) {
        // Checked before the scan, so an OEM type gives UnknownOEMEvent for any sensor type and
        // offset.
        if (isOem(eventReadingType)) {
            return UnknownOEMEvent;
        }
        // A linear scan on every call; values() returns a fresh array each time.
        for (ReadingType type : values()) {
            // For 6Fh the constant's sensor type must be the very constant passed; for other types
            // it must be null, so parse(Memory, 0x01, 0x07) ignores Memory and returns
            // UpperNonCriticalGoingHigh.
            if (type.eventReadingType == eventReadingType && type.offset == offset
                    && type.sensorType == (eventReadingType == SENSOR_SPECIFIC ? sensorType : null)) {
                return type;
            }
        }
        // Reached for unlisted pairs, such as type 0Dh, threshold offset 0Ch, or 6Fh with a null
        // sensor type.
        return Unknown;
    }
}
