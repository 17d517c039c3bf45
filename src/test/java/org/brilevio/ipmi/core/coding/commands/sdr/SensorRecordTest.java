/*
 * Checks SDR decoding and sensor value conversion. populateSensorRecord turns raw record bytes
 * into full, compact, locator or undecoded records, and reading replies are converted through a
 * record's factors and through its threshold and discrete state bits. full decodes the FULL
 * template again and again with its units and linearization bytes swapped, so one set of factors
 * covers the linear, ones'-complement, nonlinear and non-analog cases.
 */
package org.brilevio.ipmi.core.coding.commands.sdr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HexFormat;
import java.util.List;

import org.brilevio.ipmi.core.coding.commands.IpmiCommandCoder;
import org.brilevio.ipmi.core.coding.commands.sdr.record.CompactSensorRecord;
import org.brilevio.ipmi.core.coding.commands.sdr.record.EntityId;
import org.brilevio.ipmi.core.coding.commands.sdr.record.FruDeviceLocatorRecord;
import org.brilevio.ipmi.core.coding.commands.sdr.record.FullSensorRecord;
import org.brilevio.ipmi.core.coding.commands.sdr.record.InstanceModifierType;
import org.brilevio.ipmi.core.coding.commands.sdr.record.ManagementControllerDeviceLocatorRecord;
import org.brilevio.ipmi.core.coding.commands.sdr.record.ReadingType;
import org.brilevio.ipmi.core.coding.commands.sdr.record.SensorRecord;
import org.brilevio.ipmi.core.coding.commands.sdr.record.SensorState;
import org.brilevio.ipmi.core.coding.commands.sdr.record.SensorType;
import org.brilevio.ipmi.core.coding.commands.sdr.record.SensorUnit;
import org.brilevio.ipmi.core.coding.commands.sdr.record.UndecodedRecord;
import org.junit.jupiter.api.Test;

class SensorRecordTest {

    /**
     * A full threshold record: owner 20h, channel 1 LUN 2, sensor 30h, readable LNC LCr UNC UCr
     * UNR, 2's complement, degrees C, M = 2, B = -3, R exp -1, B exp 1: y = (2x - 30) / 10.
     */
    private static final String FULL = "0100 51 01 33" + "20 12 30 03 01 7f 68 01 01 0000 0000 3b 00"
            + "80 01 00" + "00 02 00 fd c0 00 f1" + "00 00 00 00 00 00" + "3c 32 28 00 e2 ec" + "00 00 0000 00"
            + "c8 43505520 54656d70";

    static byte[] hex(String bytes) {
        return HexFormat.of().parseHex(bytes.replace(" ", ""));
    }

    private static FullSensorRecord full(int units1, int linearization) {
        final byte[] data = hex(FULL);
        // Offset 20 is units 1, whose bits 7:6 choose the number format, and offset 23 is the
        // linearization; both count from the record's first byte. In the template, B is 10 bits
        // built from FDh and the top bits of C0h, which gives -3.
        data[20] = (byte) units1;
        data[23] = (byte) linearization;
        return (FullSensorRecord) SensorRecord.populateSensorRecord(data);
    }

    @Test
    void fullThresholdSensorConvertsReadingAndThresholds() {
        final FullSensorRecord record = full(0x80, 0);
        assertEquals("CPU Temp", record.getName());
        // Owner ID 20h reads as the 7-bit address 10h, and 12h gives channel 1 in the high nibble
        // and LUN 2.
        assertEquals(0x10, record.getSensorOwnerId());
        assertEquals(1, record.getChannelNumber());
        assertEquals(2, record.getSensorOwnerLun());
        assertEquals(SensorType.Temperature, record.getSensorType());
        assertEquals(SensorUnit.DegreesC, record.getSensorBaseUnit());
        // UNR 3Ch = 60 gives (120 - 30) / 10 = 9, and LNC ECh in 2's complement is -20, which
        // gives -7; LNR is missing from the readable mask 3Bh, hence NaN.
        assertEquals(9.0, record.getUpperNonRecoverableThreshold(), 1e-9);
        assertEquals(5.0, record.getUpperNonCriticalThreshold(), 1e-9);
        assertEquals(-7.0, record.getLowerNonCriticalThreshold(), 1e-9);
        assertTrue(Double.isNaN(record.getLowerNonRecoverableThreshold()));

        final var above = new GetSensorReadingResponseData(hex("2a c0 08"));
        // 2Ah = 42 gives 5.4, and bit 3 of state byte 08h means at or above UNC.
        assertEquals(5.4, above.getSensorReading(record), 1e-9);
        assertEquals(SensorState.AboveUpperNonCritical, above.getSensorState());
        assertEquals(List.of(ReadingType.UpperNonCriticalGoingHigh), above.getStatesAsserted(SensorType.Temperature, 1));

        final var below = new GetSensorReadingResponseData(hex("e0 c0 03 00"));
        // E0h = -32 gives -9.4; bits 0 and 1 of 03h are both asserted, and the state reports the
        // more severe lower critical.
        assertEquals(-9.4, below.getSensorReading(record), 1e-9);
        assertEquals(SensorState.BelowLowerCritical, below.getSensorState());
        assertEquals(List.of(ReadingType.LowerNonCriticalGoingLow, ReadingType.LowerCriticalGoingLow),
                below.getStatesAsserted(SensorType.Temperature, 1));
    }

    @Test
    void linearizationAndOnesComplement() {
        // Units 40h selects ones' complement, and linearization 08h squares the linear result.
        final FullSensorRecord square = full(0x40, 0x08);
        // In 1's complement FFh is -0 and F0h is -15.
        assertEquals(9.0, square.calcFormula(0xff), 1e-9);
        assertEquals(36.0, square.calcFormula(0xf0), 1e-9);
        // Linearization 02h takes log10, so 41h = 65 gives 10 and then 1; 0Ch yields NaN. Units
        // C0h means there is no analog reading.
        assertEquals(1.0, full(0x00, 0x02).calcFormula(0x41), 1e-9);
        assertTrue(Double.isNaN(full(0x00, 0x0c).calcFormula(0x41)));
        assertFalse(full(0xc0, 0).hasAnalogReading());
    }

    @Test
    void nonLinearSensorUsesFactorsOfTheReading() {
        final FullSensorRecord record = full(0x00, 0x70);
        assertTrue(record.isNonLinear());
        // Next reading 30h, M = 5, B = 10, R exp -2, B exp 1.
        final var factors = new GetSensorReadingFactorsResponseData(hex("30 05 00 0a 00 00 e1")).getFactors();
        // (5 * 10 + 10 * 10^1) * 10^-2 = 1.5 with reading 0Ah; the record's own M = 2 and B = -3
        // would give -1 instead.
        assertEquals(1.5, record.calcFormula(0x0a, factors), 1e-9);
    }

    @Test
    void compactRecordSharedBySeveralSensors() {
        // Four fans lettered from A, the entity instance incrementing with each.
        final var record = (CompactSensorRecord) SensorRecord.populateSensorRecord(
                hex("0200 51 02 1e" + "20 00 40 1d 01 7f 40 04 08 000000000000" + "00 12 00" + "14 80" + "000000000000"
                        + "c3 46616e"));
        // Sharing byte 14h has 01b in bits 5:4 to choose letters and the count 4 in its low
        // nibble; 80h sets instance increment with offset 0.
        assertEquals(4, record.getShareCount());
        assertEquals(InstanceModifierType.Alpha, record.getIdInstanceModifierType());
        assertEquals(0, record.getIdInstanceModifierOffset());
        assertTrue(record.isEntityInstanceIncrements());
        assertEquals(EntityId.Fan, record.getEntityId());
        assertEquals(SensorUnit.Rpm, record.getSensorBaseUnit());
        assertEquals("Fan", record.getName());
    }

    @Test
    void discreteReadingGivesAssertedStates() {
        final var processor = new GetSensorReadingResponseData(hex("00 c0 80 01"));
        // State bits 80h and 01h are offsets 7 and 8, which map through the processor table under
        // sensor-specific reading type 6Fh.
        assertEquals(List.of(ReadingType.ProcessorPresenceDetected, ReadingType.ProcessorDisabled),
                processor.getStatesAsserted(SensorType.Processor, 0x6f));
        final var generic = new GetSensorReadingResponseData(hex("00 c0 02"));
        assertEquals(List.of(ReadingType.DeviceInserted), generic.getStatesAsserted(SensorType.Fan, 0x08));
        // Temperature has no sensor-specific states, so 6Fh yields Unknown; OEM reading type 70h
        // yields UnknownOEMEvent.
        assertEquals(List.of(ReadingType.Unknown), generic.getStatesAsserted(SensorType.Temperature, 0x6f));
        assertEquals(List.of(ReadingType.UnknownOEMEvent), generic.getStatesAsserted(SensorType.Oem, 0x70));
    }

    @Test
    void locatorsGiveSevenBitAddresses() {
        final var fru = (FruDeviceLocatorRecord) SensorRecord.populateSensorRecord(
                hex("0300 51 11 0e" + "42 05 88 10 00 10 00 0a 02 00" + "83 f05c03"));
        // Access address 42h shifts down to 21h; 88h holds the logical flag in bit 7 and LUN 1 in
        // bits 4:3; type/length 83h marks 6-bit packed characters.
        assertEquals(0x21, fru.getDeviceAccessAddress());
        assertEquals(5, fru.getDeviceId());
        assertTrue(fru.isLogical());
        assertEquals(1, fru.getAccessLun());
        assertEquals(1, fru.getManagementChannelNumber());
        assertEquals(0x0a, fru.getFruEntityId());
        assertEquals("PSU", fru.getName());
        final var mc = (ManagementControllerDeviceLocatorRecord) SensorRecord.populateSensorRecord(
                hex("0400 51 12 0d" + "40 01 00 08 000000 06 00 00" + "c2 4d43"));
        // Address 40h gives 20h, and bit 3 of capability byte 08h is FRU inventory support.
        assertEquals(0x20, mc.getDeviceAddress());
        assertEquals(1, mc.getChannelNumber());
        assertTrue(mc.isSupportsFruInventoryDevice());
        assertEquals("MC", mc.getName());
    }

    @Test
    void otherRecordTypes() {
        // Type C0h is kept as an undecoded record, while 5Ah matches no type and throws with the
        // type printed in hex.
        assertInstanceOf(UndecodedRecord.class, SensorRecord.populateSensorRecord(hex("0500 51 c0 03 575701")));
        final var e = assertThrows(IllegalArgumentException.class,
                () -> SensorRecord.populateSensorRecord(hex("0600 51 5a 00")));
        assertEquals("Unknown SDR record type 5Ah", e.getMessage());
    }

    @Test
    void sensorReadingSendsTheLunInTheHeader() throws Exception {
        final byte[] request = IpmiCommandCoder.encodeRequest(new GetSensorReading(0x30, 2), 1).getPayloadData();
        // Sensor netFn 04h carries LUN 2; command 2Dh is followed by the sensor number.
        assertEquals(0x04 << 2 | 2, request[1]);
        assertEquals(0x2d, request[5]);
        assertEquals(0x30, request[6]);
    }
}
