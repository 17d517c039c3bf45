/*
 * Tests the SDR walker, the SEL reader and the FRU reader with no network, through Bmc, a scripted
 * Exchange that answers each command class from the raw request data. Each test installs answers
 * with on(), runs a reader, then checks both the decoded result and, through sent(), the exact
 * request bytes the reader produced. An answer is either a response-data object or an Integer
 * completion code, and send() throws the code as IpmiCompletionCodeException, so refusals reach
 * the readers as they would from a session. State such as the current reservation or the SEL
 * contents lives in arrays and maps that the lambdas capture, so a test can change the BMC while a
 * read is under way.
 */
package org.brilevio.ipmi.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.brilevio.ipmi.core.coding.commands.IpmiCommandCoder;
import org.brilevio.ipmi.core.coding.commands.ResponseData;
import org.brilevio.ipmi.core.coding.commands.fru.GetFruInventoryAreaInfo;
import org.brilevio.ipmi.core.coding.commands.fru.GetFruInventoryAreaInfoResponseData;
import org.brilevio.ipmi.core.coding.commands.fru.ReadFruData;
import org.brilevio.ipmi.core.coding.commands.fru.ReadFruDataResponseData;
import org.brilevio.ipmi.core.coding.commands.sdr.GetSdr;
import org.brilevio.ipmi.core.coding.commands.sdr.GetSdrResponseData;
import org.brilevio.ipmi.core.coding.commands.sdr.ReserveSdrRepository;
import org.brilevio.ipmi.core.coding.commands.sdr.ReserveSdrRepositoryResponseData;
import org.brilevio.ipmi.core.coding.commands.sdr.record.AbstractSensorRecord;
import org.brilevio.ipmi.core.coding.commands.sdr.record.FruDeviceLocatorRecord;
import org.brilevio.ipmi.core.coding.commands.sdr.record.SensorRecord;
import org.brilevio.ipmi.core.coding.commands.sel.GetSelEntry;
import org.brilevio.ipmi.core.coding.commands.sel.GetSelEntryResponseData;
import org.brilevio.ipmi.core.coding.commands.sel.GetSelInfo;
import org.brilevio.ipmi.core.coding.commands.sel.GetSelInfoResponseData;
import org.brilevio.ipmi.core.coding.commands.sel.GetSelTimeUtcOffset;
import org.brilevio.ipmi.core.coding.commands.sel.SelRecord;
import org.brilevio.ipmi.core.coding.payload.CompletionCode;
import org.brilevio.ipmi.core.coding.payload.lan.IPMIException;
import org.junit.jupiter.api.Test;

/** The rules of the SDR, SEL and FRU readers, over a scripted exchange. */
class ReaderRulesTest {

    /**
     * Joins bytes with single spaces, so sent() yields strings such as "00 00 08 10".
     */
    private static final HexFormat HEX = HexFormat.ofDelimiter(" ");
    /** The stand-in's full records "CPU Temp" (56 bytes) and "12V" (51 bytes), as IDs 1 and 2. */
    private static final List<byte[]> SDR = List.of(hex("0100 51 01 33 2000 01 03 01 7f 44 01 01 80 0a 80 7a 38 00 00 01"
            + "00 00 01 00 00 00 00 00 01 28 00 00 ff 00 64 5a 50 00 00 00 00 00 00 00 00 c8 43 50 55 20 54 65 6d 70"),
            hex("0200 51 01 2e 2000 03 07 01 7f 44 02 01 85 32 85 32 1b 00 00 04 00 00 06 00 00 00 00 e0 01 c8"
                    + "00 00 ff 00 00 dc d2 00 b4 be 00 00 00 00 00 c3 31 32 56"));

    /**
     * The spaces in the literals only help reading; they are removed before parsing, so groups may
     * be split anywhere.
     */
    private static byte[] hex(String bytes) {
        return HexFormat.of().parseHex(bytes.replace(" ", ""));
    }

    /** A scripted BMC: answers each command class from the request data, with a response or a completion code. */
    private static final class Bmc implements Exchange {
        /**
         * One answer per command class; calling on() again with the same class replaces the
         * earlier answer.
         */
        private final Map<Class<?>, Function<byte[], Object>> answers = new HashMap<>();
        /**
         * Each entry is a command's class and its request data, kept in send order for sent().
         */
        private final List<Object[]> sent = new ArrayList<>();

        Bmc on(Class<?> command, Function<byte[], Object> answer) {
            answers.put(command, answer);
            return this;
        }

        @Override
        @SuppressWarnings("unchecked")
        public <R extends ResponseData> R send(IpmiCommandCoder<R> command) {
            byte[] request;
            try {
                // The request is encoded as it would go out, so the test sees the bytes the
                // command really produces.
                request = IpmiCommandCoder.encodeRequest(command, 1).getPayloadData();
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
            // The data lies between the 6-byte header and the checksum.
            byte[] data = Arrays.copyOfRange(request, 6, request.length - 1);
            sent.add(new Object[] {command.getClass(), data});
            Object answer = answers.get(command.getClass()).apply(data);
            // An Integer is a completion code and is thrown as IpmiCompletionCodeException around
            // an IPMIException of that code, which is how the readers see a refusal.
            if (answer instanceof Integer) {
                throw new IpmiCompletionCodeException(command, new IPMIException((Integer) answer));
            }
            // Any other answer is returned unchecked, so a test must give the response type the
            // command expects.
            return (R) answer;
        }

        @Override
        public boolean isLost() {
            return false;
        }

        /** Bytes from..to of the data of each command of a class sent, in hex. */
        List<String> sent(Class<?> command, int from, int to) {
            // Matches by class identity; from and to index the request data, so sent(GetSdr.class,
            // 2, 6) covers the bytes that sdr() reads as record ID, offset and length.
            return sent.stream().filter(s -> s[0] == command)
                    .map(s -> HEX.formatHex(Arrays.copyOfRange((byte[]) s[1], from, to))).collect(Collectors.toList());
        }
    }

    /**
     * Get SDR over {@link #SDR}: a whole-record read is refused with the code given for the record, other reads are
     * sliced, and a read under another reservation than {@code reservation[0]} is canceled.
     */
    private static Function<byte[], Object> sdr(int[] refusals, int[] reservation) {
        return d -> {
            // Bytes 0 and 1 hold the reservation, byte 2 the low byte of the record ID, byte 4 the
            // offset and byte 5 the length; record ID 0 and ID 1 both map to index 0, and ID 2
            // maps to index 1.
            int index = Math.max(0, (d[2] & 0xff) - 1);
            // A reservation other than reservation[0] is answered with C5h, which surfaces as
            // ReservationCanceled; this check comes before the refusals.
            if ((d[0] & 0xff | (d[1] & 0xff) << 8) != reservation[0]) {
                return 0xC5;
            }
            // Only a read of length FFh, the whole record, is refused; any shorter read is served,
            // which is what drives the walker to read in chunks.
            if ((d[5] & 0xff) == 0xff && refusals[index] != 0) {
                return refusals[index];
            }
            byte[] record = SDR.get(index);
            // Record ID n is followed by n + 1, which is index + 2; the last record points to
            // FFFFh, which ends the walk.
            int next = index + 1 < SDR.size() ? index + 2 : 0xffff;
            // The slice is clipped at the end of the record, so a read past the end returns only
            // the bytes that are left.
            byte[] answer = new byte[2 + Math.min(d[5] & 0xff, record.length - d[4])];
            answer[0] = (byte) next;
            answer[1] = (byte) (next >> 8);
            System.arraycopy(record, d[4], answer, 2, answer.length - 2);
            return new GetSdrResponseData(answer);
        };
    }

    private static List<String> names(SdrRepository repository) {
        return repository.records().stream().map(r -> ((AbstractSensorRecord) r).getName()).collect(Collectors.toList());
    }

    @Test
    void sdrRecordRefusedWholeIsReadInChunks() {
        Bmc bmc = new Bmc().on(GetSdr.class, sdr(new int[] {0xCA, 0xCE}, new int[1]));
        // Both records refuse the whole read, so each is read as an 8-byte header and then 16-byte
        // chunks: the 56-byte CPU Temp record takes 16 bytes at offsets 8, 24 and 40, and the
        // 51-byte 12V record ends with 11 (0Bh) bytes at offset 40.
        assertEquals(List.of("CPU Temp", "12V"), names(SdrWalker.walk(bmc, null)));
        // Record ID, offset and length: 8 bytes for the header, then up to 16 at a time.
        assertEquals(List.of("00 00 00 ff", "00 00 00 08", "00 00 08 10", "00 00 18 10", "00 00 28 10",
                "02 00 00 ff", "02 00 00 08", "02 00 08 10", "02 00 18 10", "02 00 28 0b"), bmc.sent(GetSdr.class, 2, 6));

        // C9h on the first record is not a cue to read in chunks; it reaches the caller with its
        // raw value.
        IpmiCompletionCodeException other = assertThrows(IpmiCompletionCodeException.class, () -> SdrWalker.walk(
                new Bmc().on(GetSdr.class, sdr(new int[] {0xC9, 0}, new int[1])), null));
        assertEquals(0xC9, other.rawCompletionCode());
    }

    @Test
    void canceledSdrReservationIsRenewedWhileTheBmcHandsOutNewOnes() {
        // Another party holds reservation 0Ah; each Reserve SDR Repository hands out the next one.
        int[] reservation = {0x0A};
        // reservation[0] starts at 0Ah, so the walker's first read is canceled; the Reserve
        // handler increments the shared value and returns it, making 0Bh the current reservation.
        Bmc bmc = new Bmc().on(GetSdr.class, sdr(new int[2], reservation)).on(ReserveSdrRepository.class,
                d -> new ReserveSdrRepositoryResponseData(new byte[] {(byte) ++reservation[0], 0}));
        assertEquals(List.of("CPU Temp", "12V"), names(SdrWalker.walk(bmc, null)));
        // One canceled read under 0000h, then both records read whole under 0Bh: the renewed
        // reservation is kept for the rest of the walk.
        assertEquals(List.of("00 00", "0b 00", "0b 00"), bmc.sent(GetSdr.class, 0, 2));

        // A BMC that hands out reservation 07h again and again, and cancels it each time: the walk gives up.
        Bmc stuck = new Bmc().on(GetSdr.class, sdr(new int[2], new int[] {0x0A})).on(ReserveSdrRepository.class,
                d -> new ReserveSdrRepositoryResponseData(new byte[] {7, 0}));
        // This sdr() expects 0Ah, but every reservation handed out is 07h, so every retry is
        // canceled; after two reads under 07h the walk rethrows the cancellation.
        IpmiCompletionCodeException canceled = assertThrows(IpmiCompletionCodeException.class,
                () -> SdrWalker.walk(stuck, null));
        assertEquals(CompletionCode.ReservationCanceled, canceled.completionCode());
        assertEquals(List.of("00 00", "07 00", "07 00"), stuck.sent(GetSdr.class, 0, 2));
    }

    /** A system event of sensor {@code number}, as SEL entry {@code id}. */
    private static byte[] event(int id, int number) {
        // Builds a 16-byte record, the size sel() copies; number comes back as sensorNumber(), so
        // 0x21 reads as 33.
        return hex(String.format("%02x00 02 00000000 2000 04 01 %02x 01 590000", id, number));
    }

    /** A SEL of {@code log} without Get SEL Time UTC Offset and Get SEL Info, which runs {@code then} after each entry read. */
    private static Bmc sel(TreeMap<Integer, byte[]> log, Runnable then) {
        // Get SEL Time UTC Offset and Get SEL Info both answer C1h, so the reader must work from
        // the entries alone.
        return new Bmc().on(GetSelTimeUtcOffset.class, d -> 0xC1).on(GetSelInfo.class, d -> 0xC1)
                .on(GetSelEntry.class, d -> {
                    // Record ID 0 asks for the first entry; only the low byte d[2] is examined,
                    // which is enough for the small IDs used here.
                    int id = d[2] == 0 ? log.firstKey() : d[2];
                    // An ID that is not in the log answers CBh.
                    if (!log.containsKey(id)) {
                        return 0xCB;
                    }
                    Integer next = log.higherKey(id);
                    byte[] answer = new byte[18];
                    // The next-ID field is FFFFh after the last entry; otherwise it is the next
                    // key, whose high byte is 0 for these IDs.
                    answer[0] = (byte) (next == null ? 0xff : next);
                    answer[1] = (byte) (next == null ? 0xff : 0);
                    System.arraycopy(log.get(id), 0, answer, 2, 16);
                    // The entry is copied before then runs, so the read that triggers a change
                    // still returns the old contents and only later reads see the new ones.
                    then.run();
                    return new GetSelEntryResponseData(answer);
                });
    }

    private static List<String> entries(List<SelEntry> entries) {
        // Formats each entry as "id:sensor" in decimal, so entry 1 of sensor 0x21 becomes "1:33".
        return entries.stream().map(e -> e.id() + ":" + e.sensorNumber().getAsInt()).collect(Collectors.toList());
    }

    @Test
    void selErasedWhileReadIsReadAgainAndItsOldEntriesAnchorNothing() {
        // IDs 1 and 2 start with sensors 11h and 12h; after every entry read, both are overwritten
        // with 21h and 22h.
        TreeMap<Integer, byte[]> log = new TreeMap<>(Map.of(1, event(1, 0x11), 2, event(2, 0x12)));
        // Erased as soon as an entry is read; IDs 1 and 2 then hold new events. Without Get SEL Info, only the
        // first entry, read again at the end, tells of the erasure.
        Bmc bmc = sel(log, () -> {
            log.put(1, event(1, 0x21));
            log.put(2, event(2, 0x22));
        });
        SelEntryList read = SelReader.read(bmc, "bmc", -1, null);
        // Only the new events 33 and 34 come back; the 11h entry read first is dropped once the
        // erasure shows.
        assertEquals(List.of("1:33", "2:34"), entries(read));
        // Record ID 0000h in request bytes 2 and 3 asks for the first entry, and it must be sent
        // exactly twice.
        assertEquals(2, bmc.sent(GetSelEntry.class, 2, 4).stream().filter("00 00"::equals).count());

        SelEntry old = new SelEntry(new SelRecord(event(1, 0x11)));
        // The anchor holds the pre-erasure entry 1, which no longer matches the log, so the whole
        // log is returned.
        assertEquals(List.of("1:33", "2:34"), entries(SelReader.read(bmc, "bmc", -1, old)));
        // This anchor matches the current entry 1, so reading resumes after it and yields only
        // entry 2.
        assertEquals(List.of("2:34"), entries(SelReader.read(bmc, "bmc", -1, read.get(0))));
    }

    @Test
    void selWhoseEraseTimeChangesDuringEachReadFails() {
        int[] erasure = {0};
        // Each Get SEL Info call increments erasure[0] and formats it into the reply, so the erase
        // time differs on every call and never holds steady across a read.
        Bmc bmc = sel(new TreeMap<>(Map.of(1, event(1, 0x11))), () -> { }).on(GetSelInfo.class,
                d -> new GetSelInfoResponseData(hex(String.format("51 0100 0000 00000000 %02x000000 00", ++erasure[0]))));
        IpmiClientException e = assertThrows(IpmiClientException.class, () -> SelReader.read(bmc, "bmc", -1, null));
        // The message is passed as the failure text, so a mismatch shows what was thrown.
        assertTrue(e.getMessage().contains("changed twice"), e.getMessage());
    }

    private static FruDeviceLocatorRecord locator(int id) {
        // A logical FRU device locator for the given FRU ID, named "FRU " plus the ID, which is
        // all FruReader needs to find a device.
        FruDeviceLocatorRecord locator = new FruDeviceLocatorRecord();
        // The BMC, 20h, as a 7-bit address
        locator.setDeviceAccessAddress(0x10);
        locator.setDeviceId(id);
        locator.setLogical(true);
        locator.setName("FRU " + id);
        return locator;
    }

    /** FRU devices of 160 bytes holding the stand-in's PSU product area; a read longer than {@code accepted} is refused. */
    private static Bmc frus(int accepted) {
        // Arrays.copyOf pads the area with zeros to 160 bytes, the size that the area-info answer
        // reports and that the first read asks for.
        byte[] fru = Arrays.copyOf(hex("01 00 00 00 01 00 00 fe 01 07 00 cc 4578616d706c6520496e632e cc 5374616e642d696e"
                + "20505355 c7 5053552d353030 c5 5265762041 c7 50535530303031 c0 c0 c1 00 81"), 160);
        return new Bmc().on(GetFruInventoryAreaInfo.class, d -> new GetFruInventoryAreaInfoResponseData(hex("a00000")))
                .on(ReadFruData.class, d -> {
                    // Byte 1 is the low byte of the offset and byte 3 the length; the high byte of
                    // the offset is not read, since every offset into 160 bytes fits in one byte.
                    int length = d[3] & 0xff;
                    if (length > accepted) {
                        // Both ends of the "too long" codes
                        return length > 128 ? 0xCA : 0xC7;
                    }
                    // The answer is the count followed by that many bytes from the offset.
                    byte[] answer = new byte[1 + length];
                    answer[0] = (byte) length;
                    System.arraycopy(fru, d[1] & 0xff, answer, 1, length);
                    return new ReadFruDataResponseData(answer);
                });
    }

    @Test
    void fruReadsShrinkOnTooLongCodesAndKeepTheSizeLearned() {
        Bmc bmc = frus(32);
        // Both locators reach the same scripted device, so both FRUs decode the same product area.
        FruReader reader = new FruReader(List.<SensorRecord>of(locator(0), locator(1)), null);
        for (int id = 0; id < 2; id++) {
            Fru fru = reader.next(bmc);
            assertEquals(id, fru.id());
            assertEquals("PSU-500", fru.partNumber());
            assertTrue(fru.complete(), fru.problems()::toString);
        }
        // Lengths: 160 refused, 128 refused, 64 refused, then 32 for FRU 0 and FRU 1.
        assertEquals("a0 80 40 20 20 20 20 20 20 20 20 20 20", String.join(" ", bmc.sent(ReadFruData.class, 3, 4)));

        Bmc refusing = frus(8);
        // With only 8 bytes accepted, every size down to 16 is refused, so nothing is read and the
        // FRU carries a problem instead of records.
        Fru unread = new FruReader(List.<SensorRecord>of(locator(0)), null).next(refusing);
        assertTrue(unread.records().isEmpty());
        assertTrue(unread.problems().get(0).startsWith("Cannot read FRU 0: ReadFruData failed"), unread.problems()::toString);
        // No read below 16 bytes
        assertEquals(List.of("a0", "80", "40", "20", "10"), refusing.sent(ReadFruData.class, 3, 4));

        // FRU 0 that no record locates is still returned with why it could not be read.
        FruReader bmcOnly = new FruReader(List.of(), null);
        // With no locator records at all, the reader still yields FRU 0, and after that one device
        // it is exhausted.
        Fru board = bmcOnly.next(frus(8));
        assertEquals(0, board.id());
        assertTrue(board.problems().get(0).startsWith("Cannot read FRU 0"), board.problems()::toString);
        assertTrue(bmcOnly.exhausted());
    }
}
