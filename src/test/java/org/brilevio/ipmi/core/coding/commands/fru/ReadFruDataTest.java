/*
 * Checks FRU inventory handling: Read FRU Data request encoding, the area-info reply, and
 * decodeFruData, which rebuilds records from a list of read replies and writes recoverable faults
 * as text into problems. The helpers image, area and record assemble test images with the
 * common-header, area and multi-record checksums the decoder verifies. decode always cuts the
 * image into two replies. A bad area or record is skipped with a message while the others still
 * decode; only a bad common-header checksum throws.
 */
package org.brilevio.ipmi.core.coding.commands.fru;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.brilevio.ipmi.core.coding.commands.IpmiCommandCoder;
import org.brilevio.ipmi.core.coding.commands.fru.record.BoardInfo;
import org.brilevio.ipmi.core.coding.commands.fru.record.ChassisInfo;
import org.brilevio.ipmi.core.coding.commands.fru.record.FruRecord;
import org.brilevio.ipmi.core.coding.commands.fru.record.ProductInfo;
import org.brilevio.ipmi.core.coding.commands.fru.record.RawMultiRecordInfo;
import org.brilevio.ipmi.core.coding.commands.fru.record.SpdInfo;
import org.junit.jupiter.api.Test;

class ReadFruDataTest {

    /**
     * CHASSIS comes to 16 bytes: three head bytes, C4h and four characters, C1h, six pad bytes and
     * the checksum, so its length byte is 2.
     */
    private static final byte[] CHASSIS = area(new int[] { 1, 0, 0x17 }, "CP-1");
    /**
     * Field 42h 12h 34h is a type/length byte of type 01b and length 2 followed by two bytes,
     * which the board decoder reads as the serial 1234.
     */
    private static final byte[] BOARD = area(new int[] { 1, 0, 0, 0, 0, 0 }, "ACME", "Board X",
            new byte[] { 0x42, 0x12, 0x34 }, "BP-2");
    private static final byte[] PRODUCT = area(new int[] { 1, 0, 25 }, "ACME", "Server", "M-3", "1.0", "S4");

    private final List<String> problems = new ArrayList<>();

    @Test
    void readsAWordDeviceInWordsWithTheLunInTheHeader() throws Exception {
        byte[] payload = IpmiCommandCoder.encodeRequest(new ReadFruData(2, BaseUnit.Words, 0x204, 0x40, 1), 3)
                .getPayloadData();
        // Storage netFn 0Ah sits in the high six bits, with LUN 1 in the low two bits.
        assertEquals(0x0a << 2 | 1, payload[1]);
        // FRU ID 2 comes first, then offset 204h and count 40h halved for a word device: 0102h LS
        // byte first, and 20h.
        assertArrayEquals(new byte[] { 2, 0x02, 0x01, 0x20 }, Arrays.copyOfRange(payload, 6, 10));
    }

    @Test
    void decodesTheAreaSizeLsByteFirstAndTheWordAccess() {
        // Size 0200h, LS byte first, is 512; bit 0 of the third byte selects word access.
        GetFruInventoryAreaInfoResponseData info = new GetFruInventoryAreaInfoResponseData(new byte[] { 0, 2, 1 });
        assertEquals(512, info.getFruInventoryAreaSize());
        assertEquals(BaseUnit.Words, info.getFruUnit());
    }

    @Test
    void jedecCodesCarryTheirOddParityBit() throws Exception {
        try (var lines = new BufferedReader(new InputStreamReader(
                SpdInfo.class.getResourceAsStream("jedec-manufacturers.txt"), StandardCharsets.UTF_8)).lines()) {
            // The second space-separated field of each data line is a hex code whose count of set
            // bits must be odd; for example 98h has three.
            lines.filter(line -> !line.startsWith("#")).forEach(line -> assertEquals(1,
                    Integer.bitCount(Integer.parseInt(line.split(" ", 3)[1], 16)) % 2, line));
        }
    }

    @Test
    void decodesChassisBoardAndProductAreasAcrossChunks() {
        List<FruRecord> records = decode(image(CHASSIS, BOARD, PRODUCT, null));
        assertEquals(List.of(), problems);
        assertEquals(3, records.size());
        assertEquals("CP-1", ((ChassisInfo) records.get(0)).getChassisPartNumber());
        BoardInfo board = (BoardInfo) records.get(1);
        assertEquals(List.of("ACME", "Board X", "1234", "BP-2"), List.of(board.getBoardManufacturer(),
                board.getBoardProductName(), board.getBoardSerialNumber(), board.getBoardPartNumber()));
        ProductInfo product = (ProductInfo) records.get(2);
        assertEquals(List.of("ACME", "Server", "M-3", "S4"), List.of(product.getManufacturerName(),
                product.getProductName(), product.getProductModelNumber(), product.getProductSerialNumber()));
    }

    @Test
    void reportsABadChecksumAndATruncatedAreaAndDecodesTheOthers() {
        // Bumping a head byte of the board area breaks only that area's checksum.
        byte[] board = BOARD.clone();
        board[3]++;
        byte[] image = image(CHASSIS, board, PRODUCT, null);
        // Cutting four bytes leaves the product area's declared length running past the data,
        // while the common header stays valid.
        List<FruRecord> records = decode(Arrays.copyOf(image, image.length - 4));
        assertEquals(1, records.size());
        assertEquals("CP-1", ((ChassisInfo) records.get(0)).getChassisPartNumber());
        assertEquals(List.of("Board area at offset " + (8 + CHASSIS.length) + " has a bad checksum",
                "Product area at offset " + (8 + CHASSIS.length + BOARD.length) + " runs past the end of the FRU data"),
                problems);
    }

    @Test
    void decodesMultiRecordsUpToTheEndOfList() {
        // The body byte is changed after both checksums are computed, so only the record checksum
        // fails and the intact header still gives the length needed to skip it.
        byte[] bad = record(0x01, 0, 7);
        bad[5]++;
        ByteArrayOutputStream multi = new ByteArrayOutputStream();
        multi.writeBytes(record(0xC0, 0, 1, 2, 3));
        multi.writeBytes(bad);
        multi.writeBytes(record(0x02, 0x80, 9));
        multi.writeBytes(new byte[] { 1, 2, 3 });
        List<FruRecord> records = decode(image(null, null, null, multi.toByteArray()));
        assertEquals(2, records.size());
        RawMultiRecordInfo first = (RawMultiRecordInfo) records.get(0);
        assertEquals(0xC0, first.getRecordType());
        assertArrayEquals(new byte[] { 1, 2, 3 }, first.getData());
        assertEquals(2, ((RawMultiRecordInfo) records.get(1)).getRecordType());
        // The first record is 5 header bytes plus 3 body bytes starting at offset 8, which puts
        // the bad one at 16; the trailing three bytes after the end-of-list record are ignored.
        assertEquals(List.of("Multi-record at offset 16 has a bad checksum"), problems);
    }

    @Test
    void decodesDdr4SpdWithTheJedecManufacturerTable() {
        byte[] spd = new byte[512];
        spd[0] = 0x23;
        spd[2] = 0x0C;
        // The module and DRAM manufacturers sit at 320 and 350, each a bank byte followed by a
        // code byte, and are looked up in the JEDEC table the parity test reads.
        spd[320] = 0x01;
        spd[321] = (byte) 0x98;
        spd[350] = (byte) 0x80;
        spd[351] = (byte) 0xCE;
        SpdInfo info = (SpdInfo) decode(spd).get(0);
        assertEquals("Kingston", info.getManufacturer());
        assertEquals("Samsung", info.getDramManufacturer());
    }

    @Test
    void rejectsABadHeaderChecksum() {
        byte[] image = image(CHASSIS, null, null, null);
        // A header checksum fault throws instead of being added to problems.
        image[7]++;
        assertThrows(IllegalArgumentException.class, () -> decode(image));
    }

    private List<FruRecord> decode(byte[] data) {
        // The data arrives as two replies split at a third of its length, so the decoder must join
        // chunks instead of reading one buffer.
        int split = data.length / 3;
        return ReadFruData.decodeFruData(List.of(chunk(data, 0, split), chunk(data, split, data.length)), problems);
    }

    private static ReadFruDataResponseData chunk(byte[] data, int from, int to) {
        // Each reply is a count byte followed by that many data bytes.
        byte[] response = new byte[to - from + 1];
        response[0] = (byte) (to - from);
        System.arraycopy(data, from, response, 1, to - from);
        return new ReadFruDataResponseData(response);
    }

    /** A FRU image of the common header and the chassis, board, product and multi-record areas given. */
    private static byte[] image(byte[]... areas) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Eight placeholder bytes reserve room for the common header, which is copied in once the
        // offsets are known.
        out.writeBytes(new byte[8]);
        byte[] header = { 1, 0, 0, 0, 0, 0, 0, 0 };
        for (int i = 0; i < areas.length; i++) {
            if (areas[i] != null) {
                // Offsets are in 8-byte units and are taken before the area is written; the areas
                // map to header bytes 2 to 5, leaving byte 1 zero.
                header[i + 2] = (byte) (out.size() / 8);
                out.writeBytes(areas[i]);
            }
        }
        header[7] = (byte) -sum(header, 7);
        byte[] image = out.toByteArray();
        System.arraycopy(header, 0, image, 0, 8);
        return image;
    }

    /** An info area: fixed bytes, fields (a String as 8-bit ASCII, a byte[] as coded), C1h, checksum. */
    private static byte[] area(int[] head, Object... fields) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Arrays.stream(head).forEach(out::write);
        for (Object field : fields) {
            if (field instanceof String text) {
                // Type/length C0h or n marks n bytes of 8-bit ASCII, so a field holds at most 63
                // characters.
                out.write(0xC0 | text.length());
                out.writeBytes(text.getBytes(StandardCharsets.US_ASCII));
            } else {
                out.writeBytes((byte[]) field);
            }
        }
        out.write(0xC1);
        // Pads so that the checksum written next lands on a multiple of 8; for example 9 bytes pad
        // to 15, and the checksum makes 16.
        while (out.size() % 8 != 7) {
            out.write(0);
        }
        out.write(0);
        byte[] area = out.toByteArray();
        // Byte 1 holds the area length in 8-byte units and is set before the checksum, so the
        // checksum covers it.
        area[1] = (byte) (area.length / 8);
        area[area.length - 1] = (byte) -sum(area, area.length);
        return area;
    }

    private static byte[] record(int type, int endOfList, int... body) {
        byte[] record = new byte[5 + body.length];
        record[0] = (byte) type;
        // Bit 7 (80h) ends the list, and the low bits give record format 2.
        record[1] = (byte) (endOfList | 2);
        record[2] = (byte) body.length;
        for (int i = 0; i < body.length; i++) {
            record[5 + i] = (byte) body[i];
        }
        // The record checksum covers the body; the header checksum covers the first four bytes and
        // is written last so that it includes the record checksum.
        record[3] = (byte) -sum(Arrays.copyOfRange(record, 5, record.length), body.length);
        record[4] = (byte) -sum(record, 4);
        return record;
    }

    private static int sum(byte[] data, int length) {
        int sum = 0;
        for (int i = 0; i < length; i++) {
            sum += data[i];
        }
        return sum;
    }
}
