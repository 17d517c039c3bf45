/*
 * Maps each ReadingType constant to the wording of its event or state through one switch, and
 * offers a second lookup that leaves out threshold crossings. describe serves events, where
 * threshold crossings have text as well. describeState first filters by THRESHOLD_EVENTS and then
 * delegates to describe, so both lookups always share one table of text. Both methods are static
 * and hold no state. They return null instead of throwing for any constant without wording, so
 * every caller has to handle null.
 */
package org.brilevio.ipmi.client;

import java.util.EnumSet;

import org.brilevio.ipmi.core.coding.commands.sdr.record.ReadingType;

/**
 * The wording of each event and state offset, as IPMI 2.0 tables 42-2 and 42-3 name it.
 */
final class ReadingTypeDescription {

    /** The threshold offsets, which are events rather than discrete states. */
    private static final EnumSet<ReadingType> THRESHOLD_EVENTS =
            EnumSet.range(ReadingType.LowerNonCriticalGoingLow, ReadingType.UpperNonRecoverableGoingHigh);

    /**
     * Holds only static lookups and is never instantiated.
     */
    private ReadingTypeDescription() {
    }

    /**
     * @return the event as the specification names it, null for {@code Unknown} and
     *         {@code UnknownOEMEvent}
     */
    static String describe(ReadingType type) {
        // The switch has a default branch, so a constant added to ReadingType without a matching
        // case still compiles and silently describes as null.
        return switch (type) {
            // The twelve threshold crossings come first. Each combines a bound (Lower or Upper), a
            // severity and a direction. describeState hides whichever constants lie from the first
            // to the last of these in ReadingType's declaration order.
            case LowerNonCriticalGoingLow -> "Lower Non-critical - going low";
            case LowerNonCriticalGoingHigh -> "Lower Non-critical - going high";
            case LowerCriticalGoingLow -> "Lower Critical - going low";
            case LowerCriticalGoingHigh -> "Lower Critical - going high";
            case LowerNonRecoverableGoingLow -> "Lower Non-recoverable - going low";
            case LowerNonRecoverableGoingHigh -> "Lower Non-recoverable - going high";
            case UpperNonCriticalGoingLow -> "Upper Non-critical - going low";
            case UpperNonCriticalGoingHigh -> "Upper Non-critical - going high";
            case UpperCriticalGoingLow -> "Upper Critical - going low";
            case UpperCriticalGoingHigh -> "Upper Critical - going high";
            case UpperNonRecoverableGoingLow -> "Upper Non-recoverable - going low";
            case UpperNonRecoverableGoingHigh -> "Upper Non-recoverable - going high";
            // From here on the cases are discrete. Generic groups come first (usage transitions,
            // asserted or deasserted, predictive failure, limit, performance, severity);
            // sensor-specific groups follow, named by prefix.
            case TransitionToIdle -> "Transition to Idle";
            case TransitionToActive -> "Transition to Active";
            case TransitionToBusy -> "Transition to Busy";
            case StateDeasserted -> "State Deasserted";
            case StateAsserted -> "State Asserted";
            case PredictiveFailureDeasserted -> "Predictive Failure deasserted";
            case PredictiveFailureAsserted -> "Predictive Failure asserted";
            case LimitNotExceeded -> "Limit Not Exceeded";
            case LimitExceeded -> "Limit Exceeded";
            case PerformanceMet -> "Performance Met";
            case PerformanceLags -> "Performance Lags";
            // The severity transitions keep their lowercase 'transition' wording. Strings are
            // returned verbatim, so callers that compare text must match case and punctuation
            // exactly.
            case TransitionToOk -> "transition to OK";
            case TransitionToNonCriticalFromOk -> "transition to Non-Critical from OK";
            case TransitionToCriticalFromLessSevere -> "transition to Critical from less severe";
            case TransitionToNonRecoverableFromLessSevere -> "transition to Non-recoverable from less severe";
            case TransitionToNonCriticalFromMoreSevere -> "transition to Non-Critical from more severe";
            case TransitionToCriticalFromNonRecoverable -> "transition to Critical from Non-recoverable";
            case TransitionToNonRecoverable -> "transition to Non-recoverable";
            case Monitor -> "Monitor";
            case Informational -> "Informational";
            // Some texts join two wordings with a slash, such as Removed and Absent, so one string
            // covers both readings of the offset.
            case DeviceRemoved -> "Device Removed / Device Absent";
            case DeviceInserted -> "Device Inserted / Device Present";
            case DeviceDisabled -> "Device Disabled";
            case DeviceEnabled -> "Device Enabled";
            case TransitionToRunning -> "transition to Running";
            case TransitionToInTest -> "transition to In Test";
            case TransitionToPowerOff -> "transition to Power Off";
            case TransitionToOnLine -> "transition to On Line";
            case TransitionToOffLine -> "transition to Off Line";
            case TransitionToOffDuty -> "transition to Off Duty";
            case TransitionToDegraded -> "transition to Degraded";
            case TransitionToPowerSave -> "transition to Power Save";
            case InstallError -> "Install Error";
            // The redundancy group. Both NonRedundantSufficient constants share a prefix, and
            // their texts differ only in the source named after 'from'.
            case FullyRedundant -> "Fully Redundant";
            case RedundancyLost -> "Redundancy Lost";
            case RedundancyDegraded -> "Redundancy Degraded";
            case NonRedundantSufficientFromRedundant -> "Non-redundant: Sufficient Resources from Redundant";
            case NonRedundantSufficientFromInsufficient -> "Non-redundant: Sufficient Resources from Insufficient Resources";
            case NonRedundantInsufficient -> "Non-redundant: Insufficient Resources";
            case RedundancyDegradedFromFullyRedundant -> "Redundancy Degraded from Fully Redundant";
            case RedundancyDegradedFromNonRedundant -> "Redundancy Degraded from Non-redundant";
            // The four device power states, D0 to D3, differ only in their digit.
            case D0PowerState -> "D0 Power State";
            case D1PowerState -> "D1 Power State";
            case D2PowerState -> "D2 Power State";
            case D3PowerState -> "D3 Power State";
            // The physical security group. LanLeashLost keeps its explanation in parentheses as
            // part of the returned text.
            case GeneralChassisIntrusion -> "General Chassis Intrusion";
            case DriveBayIntrusion -> "Drive Bay intrusion";
            case IoCardAreaIntrusion -> "I/O Card area intrusion";
            case ProcessorAreaIntrusion -> "Processor area intrusion";
            case LanLeashLost -> "LAN Leash Lost (system is unplugged from LAN)";
            case UnauthorizedDock -> "Unauthorized dock";
            case FanAreaIntrusion -> "FAN area intrusion";
            // The password and lockout violation group. Only the setup-password text includes the
            // word 'attempt'.
            case FrontPanelLockoutViolation -> "Secure Mode (Front Panel Lockout) Violation attempt";
            case PreBootUserPasswordViolation -> "Pre-boot Password Violation - user password";
            case PreBootSetupPasswordViolation -> "Pre-boot Password Violation attempt - setup password";
            case PreBootNetworkPasswordViolation -> "Pre-boot Password Violation - network boot password";
            case OtherPreBootPasswordViolation -> "Other pre-boot Password Violation";
            case OutOfBandPasswordViolation -> "Out-of-band Access Password Violation";
            // The processor texts drop the Processor prefix of their constants, such as "IERR".
            // The returned string alone therefore does not say which kind of sensor raised the
            // event.
            case ProcessorIerr -> "IERR";
            case ProcessorThermalTrip -> "Thermal Trip";
            case ProcessorFrb1BistFailure -> "FRB1/BIST failure";
            case ProcessorFrb2HangInPost -> "FRB2/Hang in POST failure";
            case ProcessorFrb3StartupFailure -> "FRB3/Processor Startup/Initialization failure (CPU didn't start)";
            case ProcessorConfigurationError -> "Configuration Error";
            case ProcessorUncorrectableCpuComplexError -> "SM BIOS 'Uncorrectable CPU-complex Error'";
            case ProcessorPresenceDetected -> "Processor Presence detected";
            case ProcessorDisabled -> "Processor disabled";
            case ProcessorTerminatorPresenceDetected -> "Terminator Presence Detected";
            case ProcessorAutomaticallyThrottled -> "Processor Automatically Throttled";
            case ProcessorUncorrectableMachineCheck -> "Machine Check Exception (Uncorrectable)";
            case ProcessorCorrectableMachineCheck -> "Correctable Machine Check Error";
            // The power supply group. "Predictive Failure" is also the text for
            // PowerUnitPredictiveFailure and DrivePredictiveFailure, so a text cannot be mapped
            // back to a single constant.
            case PowerSupplyPresenceDetected -> "Presence detected";
            case PowerSupplyFailureDetected -> "Power Supply Failure detected";
            case PowerSupplyPredictiveFailure -> "Predictive Failure";
            case PowerSupplyInputLost -> "Power Supply input lost (AC/DC)";
            case PowerSupplyInputLostOrOutOfRange -> "Power Supply input lost or out-of-range";
            case PowerSupplyInputOutOfRange -> "Power Supply input out-of-range, but present";
            case PowerSupplyConfigurationError -> "Configuration error";
            case PowerSupplyInactive -> "Power Supply Inactive (in standby state)";
            // The power unit group. Its AC lost text covers a lost power input in general.
            case PowerUnitPowerOff -> "Power Off / Power Down";
            case PowerUnitPowerCycle -> "Power Cycle";
            case PowerUnit240VaPowerDown -> "240VA Power Down";
            case PowerUnitInterlockPowerDown -> "Interlock Power Down";
            case PowerUnitAcLost -> "AC lost / Power input lost";
            case PowerUnitSoftPowerControlFailure -> "Soft Power Control Failure";
            case PowerUnitFailureDetected -> "Power Unit Failure detected";
            case PowerUnitPredictiveFailure -> "Predictive Failure";
            // The memory group. "Presence detected" and "Configuration error" repeat texts from
            // the power supply group.
            case MemoryCorrectableEcc -> "Correctable ECC / other correctable memory error";
            case MemoryUncorrectableEcc -> "Uncorrectable ECC / other uncorrectable memory error";
            case MemoryParity -> "Parity";
            case MemoryScrubFailed -> "Memory Scrub Failed (stuck bit)";
            case MemoryDeviceDisabled -> "Memory Device Disabled";
            case MemoryCorrectableEccLoggingLimitReached -> "Correctable ECC / other correctable memory error logging limit reached";
            case MemoryPresenceDetected -> "Presence detected";
            case MemoryConfigurationError -> "Configuration error";
            case MemorySpare -> "Spare";
            case MemoryAutomaticallyThrottled -> "Memory Automatically Throttled";
            case MemoryCriticalOvertemperature -> "Critical Overtemperature";
            // The drive group. Texts with a slash, such as Rebuild/Remap, name two conditions that
            // share one offset.
            case DrivePresence -> "Drive Presence";
            case DriveFault -> "Drive Fault";
            case DrivePredictiveFailure -> "Predictive Failure";
            case DriveHotSpare -> "Hot Spare";
            case DriveConsistencyCheckInProgress -> "Consistency Check / Parity Check in progress";
            case DriveInCriticalArray -> "In Critical Array";
            case DriveInFailedArray -> "In Failed Array";
            case DriveRebuildInProgress -> "Rebuild/Remap in progress";
            case DriveRebuildAborted -> "Rebuild/Remap Aborted (was not completed normally)";
            // The firmware group. The system firmware progress text is the same no matter which
            // progress step is meant.
            case SystemFirmwareError -> "System Firmware Error (POST Error)";
            case SystemFirmwareHang -> "System Firmware Hang";
            case FirmwareProgress -> "System Firmware Progress";
            // The event logging group, covering disabled logging, a cleared log and a full or
            // almost full SEL.
            case CorrectableMemoryErrorLoggingDisabled -> "Correctable Memory Error Logging Disabled";
            case EventTypeLoggingDisabled -> "Event 'Type' Logging Disabled";
            case LogAreaCleared -> "Log Area Reset/Cleared";
            case AllEventLoggingDisabled -> "All Event Logging Disabled";
            case SelFull -> "SEL Full";
            case SelAlmostFull -> "SEL Almost Full";
            case CorrectableMachineCheckLoggingDisabled -> "Correctable Machine Check Error Logging Disabled";
            // The first watchdog group. The Watchdog1 prefix keeps these constants apart from the
            // Watchdog2 group further down, whose texts are shorter.
            case Watchdog1BiosReset -> "BIOS Watchdog Reset";
            case Watchdog1OsReset -> "OS Watchdog Reset";
            case Watchdog1OsShutDown -> "OS Watchdog Shut Down";
            case Watchdog1OsPowerDown -> "OS Watchdog Power Down";
            case Watchdog1OsPowerCycle -> "OS Watchdog Power Cycle";
            case Watchdog1OsNmi -> "OS Watchdog NMI / Diagnostic Interrupt";
            case Watchdog1OsExpired -> "OS Watchdog Expired, status only";
            case Watchdog1OsPreTimeoutInterrupt -> "OS Watchdog pre-timeout Interrupt, non-NMI";
            // The system event group, then the critical interrupt group starting at FrontPanelNmi.
            case SystemReconfigured -> "System Reconfigured";
            case OemSystemBootEvent -> "OEM System Boot Event";
            case UndeterminedHardwareFailure -> "Undetermined system hardware failure";
            case AuxiliaryLogEntryAdded -> "Entry added to Auxiliary Log";
            case PefAction -> "PEF Action";
            case TimestampClockSynch -> "Timestamp Clock Synch";
            case FrontPanelNmi -> "Front Panel NMI / Diagnostic Interrupt";
            case BusTimeout -> "Bus Timeout";
            case IoChannelCheckNmi -> "I/O channel check NMI";
            case SoftwareNmi -> "Software NMI";
            case PciPerr -> "PCI PERR";
            case PciSerr -> "PCI SERR";
            case EisaFailSafeTimeout -> "EISA Fail Safe Timeout";
            case BusCorrectableError -> "Bus Correctable Error";
            case BusUncorrectableError -> "Bus Uncorrectable Error";
            case FatalNmi -> "Fatal NMI (port 61h, bit 7)";
            case BusFatalError -> "Bus Fatal Error";
            case BusDegraded -> "Bus Degraded";
            // The button group, then the chip set group. ChipSetThermalTrip returns the same
            // "Thermal Trip" as ProcessorThermalTrip.
            case PowerButtonPressed -> "Power Button pressed";
            case SleepButtonPressed -> "Sleep Button pressed";
            case ResetButtonPressed -> "Reset Button pressed";
            case FruLatchOpen -> "FRU latch open";
            case FruServiceRequestButton -> "FRU service request button";
            case ChipSetSoftPowerControlFailure -> "Soft Power Control Failure";
            case ChipSetThermalTrip -> "Thermal Trip";
            // The cable group, then the boot initiation group and the boot error group.
            case CableConnected -> "Cable/Interconnect is connected";
            case CableConfigurationError -> "Configuration Error - Incorrect cable connected / Incorrect interconnection";
            case BootInitiatedByPowerUp -> "Initiated by power up";
            case BootInitiatedByHardReset -> "Initiated by hard reset";
            case BootInitiatedByWarmReset -> "Initiated by warm reset";
            case UserRequestedPxeBoot -> "User requested PXE boot";
            case AutomaticBootToDiagnostic -> "Automatic boot to diagnostic";
            case OsInitiatedHardReset -> "OS / run-time software initiated hard reset";
            case OsInitiatedWarmReset -> "OS / run-time software initiated warm reset";
            case SystemRestart -> "System Restart";
            case NoBootableMedia -> "No bootable media";
            case NonBootableDisketteLeftInDrive -> "Non-bootable diskette left in drive";
            case PxeServerNotFound -> "PXE Server not found";
            case InvalidBootSector -> "Invalid boot sector";
            case BootSourceSelectionTimeout -> "Timeout waiting for user selection of boot source";
            // The boot completed texts name the boot device, with a separate text for a device
            // that is not specified. They are followed by the OS installation and OS stop groups.
            case ABootCompleted -> "A: boot completed";
            case CBootCompleted -> "C: boot completed";
            case PxeBootCompleted -> "PXE boot completed";
            case DiagnosticBootCompleted -> "Diagnostic boot completed";
            case CdRomBootCompleted -> "CD-ROM boot completed";
            case RomBootCompleted -> "ROM boot completed";
            case BootCompletedDeviceNotSpecified -> "boot completed - boot device not specified";
            case OsInstallationStarted -> "Base OS/Hypervisor Installation started";
            case OsInstallationCompleted -> "Base OS/Hypervisor Installation completed";
            case OsInstallationAborted -> "Base OS/Hypervisor Installation aborted";
            case OsInstallationFailed -> "Base OS/Hypervisor Installation failed";
            case CriticalStopDuringOsLoad -> "Critical stop during OS load / initialization";
            case RunTimeCriticalStop -> "Run-time Critical Stop";
            case OsGracefulStop -> "OS Graceful Stop";
            case OsGracefulShutdown -> "OS Graceful Shutdown";
            case SoftShutdownByPef -> "Soft Shutdown initiated by PEF";
            // The agent text, then the slot and connector group. Spacing around the slashes varies
            // between these texts and is returned exactly as written.
            case AgentNotResponding -> "Agent Not Responding";
            case SlotFaultStatus -> "Fault Status asserted";
            case SlotIdentifyStatus -> "Identify Status asserted";
            case SlotDeviceInstalled -> "Slot / Connector Device installed/attached";
            case SlotReadyForInstallation -> "Slot / Connector Ready for Device Installation";
            case SlotReadyForRemoval -> "Slot/Connector Ready for Device Removal";
            case SlotPowerOff -> "Slot Power is Off";
            case SlotRemovalRequest -> "Slot / Connector Device Removal Request";
            case SlotInterlock -> "Interlock asserted";
            case SlotDisabled -> "Slot is Disabled";
            case SlotHoldsSpare -> "Slot holds spare device";
            // The ACPI group keeps the quoted state names inside the returned strings, escaped
            // here.
            case AcpiS0Working -> "S0 / G0 \"working\"";
            case AcpiS1 -> "S1 \"sleeping with system h/w & processor context maintained\"";
            case AcpiS2 -> "S2 \"sleeping, processor context lost\"";
            case AcpiS3 -> "S3 \"sleeping, processor & h/w context lost, memory retained.\"";
            case AcpiS4 -> "S4 \"non-volatile sleep / suspend-to disk\"";
            case AcpiS5SoftOff -> "S5 / G2 \"soft-off\"";
            case AcpiS4S5SoftOff -> "S4 / S5 soft-off, particular S4 / S5 state cannot be determined";
            case AcpiG3MechanicalOff -> "G3 / Mechanical Off";
            case AcpiSleeping -> "Sleeping in an S1, S2, or S3 states";
            case AcpiG1Sleeping -> "G1 sleeping";
            case AcpiS5ByOverride -> "S5 entered by override";
            case AcpiLegacyOn -> "Legacy ON state";
            case AcpiLegacyOff -> "Legacy OFF state";
            // AcpiUnknown returns the text "Unknown". Only constants that fall through to the
            // default branch give null.
            case AcpiUnknown -> "Unknown";
            // The second watchdog group, whose texts leave out the Watchdog1 wording.
            case Watchdog2TimerExpired -> "Timer expired, status only (no action, no interrupt)";
            case Watchdog2HardReset -> "Hard Reset";
            case Watchdog2PowerDown -> "Power Down";
            case Watchdog2PowerCycle -> "Power Cycle";
            case Watchdog2TimerInterrupt -> "Timer interrupt";
            // The platform alert group, then the entity presence, LAN heartbeat, management
            // subsystem, battery and session groups.
            case PlatformGeneratedPage -> "platform generated page";
            case PlatformGeneratedLanAlert -> "platform generated LAN alert";
            case PlatformEventTrap -> "Platform Event Trap generated";
            case PlatformSnmpTrap -> "platform generated SNMP trap, OEM format";
            case EntityPresent -> "Entity Present";
            case EntityAbsent -> "Entity Absent";
            case EntityDisabled -> "Entity Disabled";
            case LanHeartbeatLost -> "LAN Heartbeat Lost";
            case LanHeartbeat -> "LAN Heartbeat";
            case SensorAccessDegraded -> "sensor access degraded or unavailable";
            case ControllerAccessDegraded -> "controller access degraded or unavailable";
            case ManagementControllerOffLine -> "management controller off-line";
            case ManagementControllerUnavailable -> "management controller unavailable";
            case SensorFailure -> "Sensor failure";
            case FruFailure -> "FRU failure";
            case BatteryLow -> "battery low (predictive failure)";
            case BatteryFailed -> "battery failed";
            case BatteryPresenceDetected -> "battery presence detected";
            case SessionActivated -> "Session Activated";
            case SessionDeactivated -> "Session Deactivated";
            case InvalidUsernameOrPassword -> "Invalid Username or Password";
            case InvalidPasswordDisable -> "Invalid password disable";
            // The version change group. Hardware and firmware texts come in pairs that differ only
            // in the component they name.
            case HardwareChangeDetected -> "Hardware change detected with associated Entity";
            case FirmwareChangeDetected -> "Firmware or software change detected with associated Entity";
            case HardwareIncompatibilityDetected -> "Hardware incompatibility detected with associated Entity";
            case FirmwareIncompatibilityDetected -> "Firmware or software incompatibility detected with associated Entity";
            case InvalidHardwareVersion -> "Entity is of an invalid or unsupported hardware version";
            case InvalidFirmwareVersion -> "Entity contains an invalid or unsupported firmware or software version";
            case HardwareChangeSuccessful -> "Hardware Change detected with associated Entity was successful";
            case FirmwareChangeSuccessful -> "Software or F/W Change detected with associated Entity was successful";
            // The FRU state group, from not installed through activation and deactivation to lost
            // communication.
            case FruNotInstalled -> "FRU Not Installed";
            case FruInactive -> "FRU Inactive (in standby or 'hot spare' state)";
            case FruActivationRequested -> "FRU Activation Requested";
            case FruActivationInProgress -> "FRU Activation In Progress";
            case FruActive -> "FRU Active";
            case FruDeactivationRequested -> "FRU Deactivation Requested";
            case FruDeactivationInProgress -> "FRU Deactivation In Progress";
            case FruCommunicationLost -> "FRU Communication Lost";
            // Every constant without a case lands here and yields null; the method comment says
            // this includes Unknown and UnknownOEMEvent.
            default -> null;
        };
    }

    /**
     * @return the discrete state as the specification names it, null for a threshold event and
     *         for {@code Unknown} and {@code UnknownOEMEvent}
     */
    static String describeState(ReadingType type) {
        // EnumSet.range includes both ends and follows ReadingType's declaration order.
        // LowerNonCriticalGoingLow therefore gives null here while TransitionToIdle still gets its
        // text. Reordering the enum would change which constants are hidden. Any type outside the
        // range gets exactly what describe returns, null included.
        return THRESHOLD_EVENTS.contains(type) ? null : describe(type);
    }
}
