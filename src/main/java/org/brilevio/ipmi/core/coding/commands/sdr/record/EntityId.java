/*
 * Maps IPMI entity ID codes to constants and back. parseInt tests the three ranges from the
 * highest down, then searches the single-code constants, and falls back to Reserved, so every int,
 * negative ones included, yields a constant. getCode on a range constant gives the range start,
 * not the code that was parsed, so a round trip loses the offset within the range.
 */
package org.brilevio.ipmi.core.coding.commands.sdr.record;

/**
 * The entity a sensor or FRU belongs to (IPMI 2.0 table 43-13). The chassis-specific (90h-AFh),
 * board-set-specific (B0h-CFh) and OEM (D0h-FFh) ranges map to one constant each, whose code is
 * the start of the range, and the unassigned codes to {@link #Reserved}, whose code is the lowest
 * of them.
 */
public enum EntityId {
    Unspecified(0x00),
    Other(0x01),
    Unknown(0x02),
    Processor(0x03),
    Disk(0x04),
    PeripheralBay(0x05),
    SystemManagementModule(0x06),
    SystemBoard(0x07),
    MemoryModule(0x08),
    ProcessorModule(0x09),
    PowerSupply(0x0a),
    AddInCard(0x0b),
    FrontPanelBoard(0x0c),
    BackPanelBoard(0x0d),
    PowerSystemBoard(0x0e),
    DriveBackplane(0x0f),
    SystemInternalExpansionBoard(0x10),
    OtherSystemBoard(0x11),
    ProcessorBoard(0x12),
    PowerUnit(0x13),
    PowerModule(0x14),
    PowerManagement(0x15),
    ChassisBackPanelBoard(0x16),
    SystemChassis(0x17),
    SubChassis(0x18),
    OtherChassisBoard(0x19),
    DiskDriveBay(0x1a),
    PeripheralBay2(0x1b),
    DeviceBay(0x1c),
    Fan(0x1d),
    CoolingUnit(0x1e),
    Cable(0x1f),
    MemoryDevice(0x20),
    SystemManagementSoftware(0x21),
    SystemFirmware(0x22),
    OperatingSystem(0x23),
    SystemBus(0x24),
    Group(0x25),
    RemoteManagementCommunicationDevice(0x26),
    ExternalEnvironment(0x27),
    Battery(0x28),
    ProcessingBlade(0x29),
    ConnectivitySwitch(0x2a),
    ProcessorMemoryModule(0x2b),
    IoModule(0x2c),
    ProcessorIoModule(0x2d),
    ManagementControllerFirmware(0x2e),
    IpmiChannel(0x2f),
    PciBus(0x30),
    PciExpressBus(0x31),
    ScsiBus(0x32),
    SataSasBus(0x33),
    ProcessorFrontSideBus(0x34),
    RealTimeClock(0x35),
    AirInlet(0x37),
    DcmiAirInlet(0x40),
    DcmiProcessor(0x41),
    DcmiBaseboard(0x42),
    ChassisSpecific(0x90),
    BoardSetSpecific(0xb0),
    Oem(0xd0),
    /**
     * Reserved is declared last, but its place does not matter: the search in parseInt compares
     * codes, and no two constants share one.
     */
    Reserved(0x36);

    private final int code;

    EntityId(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * @return the entity of the code; any code maps to one
     */
    public static EntityId parseInt(int code) {
        // The ranges must be tested from Oem down. A5h fails the first two tests and stops at
        // ChassisSpecific.
        if (code >= Oem.code) {
            return Oem;
        }
        if (code >= BoardSetSpecific.code) {
            return BoardSetSpecific;
        }
        if (code >= ChassisSpecific.code) {
            return ChassisSpecific;
        }
        for (EntityId entity : values()) {
            if (entity.code == code) {
                return entity;
            }
        }
        // Codes with no constant, such as 38h or 50h, end here.
        return Reserved;
    }
}
