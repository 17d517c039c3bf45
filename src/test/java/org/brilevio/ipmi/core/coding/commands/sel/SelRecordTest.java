/*
 * Checks SEL entry decoding. GetSelEntryResponseData reads the next record ID ahead of a 16-byte
 * record and passes the rest to SelRecord, which fills either the system-event fields or the OEM
 * fields according to record type and leaves the others null.
 */
package org.brilevio.ipmi.core.coding.commands.sel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Date;
import java.util.HexFormat;

import org.brilevio.ipmi.core.coding.commands.sdr.record.ReadingType;
import org.brilevio.ipmi.core.coding.commands.sdr.record.SensorType;
import org.junit.jupiter.api.Test;

class SelRecordTest {

    private static byte[] hex(String bytes) {
        return HexFormat.of().parseHex(bytes.replace(" ", ""));
    }

    @Test
    void systemEventRecord() {
        // Next 0005h; record 0004h: generator 41h LUN 2, temperature sensor 30h, deassertion of
        // threshold offset 9 (upper critical going high).
        final var response = new GetSelEntryResponseData(hex("0500" + "0400 02 00105e5f 4102 04 01 30 81 593c32"));
        assertEquals(5, response.getNextRecordId());
        final SelRecord record = response.getSelRecord();
        assertEquals(4, record.getRecordId());
        assertEquals(SelRecordType.System, record.getRecordType());
        // Date takes milliseconds, hence the factor 1000.
        assertEquals(new Date(0x5f5e1000L * 1000), record.getTimestamp());
        assertEquals(0x0241, record.getGeneratorId());
        assertEquals(SensorType.Temperature, record.getSensorType());
        assertEquals(0x30, record.getSensorNumber());
        assertEquals(ReadingType.UpperCriticalGoingHigh, record.getEvent());
        assertEquals(EventDirection.Deassertion, record.getEventDirection());
        assertArrayEquals(hex("593c32"), record.getEventData());
        assertNull(record.getManufacturerId());
        assertNull(record.getOemData());
    }

    @Test
    void oemRecords() {
        // Type C1h is timestamped OEM: four time bytes, manufacturer 000157h LS byte first, then
        // six OEM bytes.
        final var timestamped = new SelRecord(hex("0500 c1 ffffffff 570100 010203040506"));
        assertEquals(SelRecordType.OemTimestamped, timestamped.getRecordType());
        // Unsigned: the unspecified time FFFFFFFFh is not -1 s.
        assertEquals(0xffffffffL * 1000, timestamped.getTimestamp().getTime());
        assertEquals(0x157, timestamped.getManufacturerId());
        assertArrayEquals(hex("010203040506"), timestamped.getOemData());
        assertNull(timestamped.getSensorType());
        assertNull(timestamped.getEvent());
        assertNull(timestamped.getEventDirection());

        // Type E0h has no timestamp or manufacturer, so all 13 bytes after the type are OEM data.
        final var plain = new SelRecord(hex("0600 e0 0102030405060708090a0b0c0d"));
        assertEquals(SelRecordType.OemNonTimestamped, plain.getRecordType());
        assertNull(plain.getTimestamp());
        assertNull(plain.getManufacturerId());
        assertArrayEquals(hex("0102030405060708090a0b0c0d"), plain.getOemData());
    }
}
