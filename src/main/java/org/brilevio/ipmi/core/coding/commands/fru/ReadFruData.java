/*
 * Builds Read FRU Data requests for a span of a FRU device and turns their joined replies into FRU
 * records. preparePayload scales the byte offset and count into the device's access unit.
 * decodeFruData joins the chunks, then walks the five area offsets of the common header, or else
 * falls back to SPD or PIROM detection. Each area is bounds- and checksum-checked by checkArea,
 * internalUseEnd or decodeMultiRecords. Their IllegalArgumentExceptions become problem strings, so
 * one bad area does not stop the rest.
 */
package org.brilevio.ipmi.core.coding.commands.fru;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.brilevio.ipmi.core.coding.commands.IpmiCommandCoder;
import org.brilevio.ipmi.core.coding.commands.fru.record.BoardInfo;
import org.brilevio.ipmi.core.coding.commands.fru.record.ChassisInfo;
import org.brilevio.ipmi.core.coding.commands.fru.record.FruRecord;
import org.brilevio.ipmi.core.coding.commands.fru.record.InternalUseInfo;
import org.brilevio.ipmi.core.coding.commands.fru.record.PiromInfo;
import org.brilevio.ipmi.core.coding.commands.fru.record.ProductInfo;
import org.brilevio.ipmi.core.coding.commands.fru.record.RawMultiRecordInfo;
import org.brilevio.ipmi.core.coding.commands.fru.record.SpdInfo;
import org.brilevio.ipmi.core.coding.payload.IpmiPayload;
import org.brilevio.ipmi.core.coding.payload.lan.IPMIException;
import org.brilevio.ipmi.core.coding.payload.lan.IpmiLanRequest;
import org.brilevio.ipmi.core.coding.payload.lan.NetworkFunction;
import org.brilevio.ipmi.core.coding.protocol.IpmiMessage;
import org.brilevio.ipmi.core.common.TypeConverter;

/**
 * Read FRU Data (11h): reads part of a FRU device, and decodes the joined data read.
 */
public class ReadFruData extends IpmiCommandCoder<ReadFruDataResponseData> {

    /** Size of the common header, of which byte 0 is the format version 01h */
    private static final int HEADER_SIZE = 8;
    /**
     * Only data whose first byte is this value is read as a common header; anything else is tried
     * as SPD, then as PIROM.
     */
    private static final int HEADER_VERSION = 0x01;
    /** Size of a multi-record header: type, end of list and version, length, two checksums */
    private static final int RECORD_HEADER_SIZE = 5;

    private final int fruDeviceId;
    private final BaseUnit unit;
    private final int offset;
    private final int length;
    private final int lun;

    /**
     * @param offset the offset to read from, in bytes (even for a device accessed by words)
     * @param length the count of bytes to read (even for a device accessed by words)
     * @param lun the LUN of the FRU device, sent as the responder LUN of the request
     */
    public ReadFruData(int fruDeviceId, BaseUnit unit, int offset, int length, int lun) {
        this.fruDeviceId = fruDeviceId;
        this.unit = unit;
        this.offset = offset;
        this.length = length;
        this.lun = lun;
    }

    @Override
    public byte getCommandCode() {
        return 0x11;
    }

    @Override
    public NetworkFunction getNetworkFunction() {
        return NetworkFunction.StorageRequest;
    }

    @Override
    protected IpmiPayload preparePayload(int sequenceNumber) {
        // A device accessed by words takes its offset and count in words.
        int scale = unit == BaseUnit.Words ? 2 : 1;
        // Offset 0x100 read by words sends 0x80, 0x00 (LS byte first), and a count of 32 bytes
        // sends 16; odd byte values are rounded down by the integer division.
        byte[] data = { TypeConverter.intToByte(fruDeviceId), TypeConverter.intToByte(offset / scale),
                TypeConverter.intToByte(offset / scale >> 8), TypeConverter.intToByte(length / scale) };
        IpmiLanRequest request = new IpmiLanRequest(getNetworkFunction(), getCommandCode(), data,
                TypeConverter.intToByte(sequenceNumber));
        request.setResponderLun(lun);
        return request;
    }

    @Override
    public ReadFruDataResponseData getResponseData(IpmiMessage message) throws IPMIException {
        return new ReadFruDataResponseData(validateResponse(message));
    }

    /**
     * Decodes the FRU data read: the areas a FRU common header points to, or else SPD or PIROM data.
     * A defective area or multi-record is written into {@code problems} and left out, and the other
     * areas are still decoded.
     *
     * @param chunks the responses, in the order of their offsets
     * @param problems receives the defects found
     * @return the records decoded, in the order of the header
     * @throws IllegalArgumentException when the data has no known format or a bad header checksum
     */
    public static List<FruRecord> decodeFruData(List<ReadFruDataResponseData> chunks, List<String> problems) {
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        for (ReadFruDataResponseData chunk : chunks) {
            joined.writeBytes(chunk.getFruData());
        }
        byte[] data = joined.toByteArray();
        List<FruRecord> records = new ArrayList<>();
        if (data.length >= HEADER_SIZE && data[0] == HEADER_VERSION) {
            // A bad header checksum throws instead of falling back to SPD or PIROM, so no records
            // are returned at all.
            if (TypeConverter.checksum(data, 0, HEADER_SIZE) != 0) {
                throw new IllegalArgumentException("The FRU common header has a bad checksum");
            }
            // Bytes 1 to 5 give the offsets of the internal use, chassis, board, product and
            // multi-record areas in 8-byte units, 0 for an absent area.
            for (int area = 1; area <= 5; area++) {
                // A header byte of 0x03 places the area at offset 24.
                int start = TypeConverter.byteToInt(data[area]) * 8;
                if (start == 0) {
                    continue;
                }
                // Each area is decoded under its own catch, so one defective area adds a problem
                // and the loop goes on to the next.
                try {
                    switch (area) {
                        case 1 -> records.add(new InternalUseInfo(data, start + 1, internalUseEnd(data, start)));
                        case 2 -> records.add(new ChassisInfo(data, checkArea(data, start, "Chassis")));
                        case 3 -> records.add(new BoardInfo(data, checkArea(data, start, "Board")));
                        case 4 -> records.add(new ProductInfo(data, checkArea(data, start, "Product")));
                        // Area 5 is the multi-record area; records decoded before a bad
                        // multi-record header stay in the list, because they are added to records
                        // directly.
                        default -> decodeMultiRecords(data, start, records, problems);
                    }
                } catch (IllegalArgumentException e) {
                    // Only IllegalArgumentException is caught; any other exception thrown by a
                    // record class escapes decodeFruData.
                    problems.add(e.getMessage());
                }
            }
        } else if (SpdInfo.isSpd(data, 0)) {
            records.add(new SpdInfo(data, 0));
        } else if (PiromInfo.isPirom(data, 0)) {
            records.add(new PiromInfo(data, 0));
        } else {
            throw new IllegalArgumentException("The FRU data has no FRU common header and is neither SPD nor PIROM");
        }
        return records;
    }

    /**
     * The internal use area has no length: it ends where the next area starts, or with the data.
     */
    private static int internalUseEnd(byte[] data, int start) {
        // Starts at Integer.MAX_VALUE so that any later area offset lowers it; offsets at or
        // before start, including the 0 of absent areas, are ignored.
        int end = Integer.MAX_VALUE;
        // With internal use at 8, chassis at 16 and board at 40, end becomes 16 and the area holds
        // bytes 8 to 15.
        for (int area = 2; area <= 5; area++) {
            int next = TypeConverter.byteToInt(data[area]) * 8;
            if (next > start) {
                end = Math.min(end, next);
            }
        }
        if (end == Integer.MAX_VALUE) {
            end = data.length;
        }
        // Throws when the area would be empty or when the next area's offset lies past the data
        // that was read.
        if (start >= end || end > data.length) {
            throw new IllegalArgumentException(pastEnd("Internal use area", start));
        }
        return end;
    }

    /**
     * Checks that a chassis, board or product area, whose byte 1 gives its length in 8-byte units,
     * lies within the data and sums to zero.
     *
     * @return the start of the area
     */
    private static int checkArea(byte[] data, int start, String name) {
        // The first test makes sure byte start + 1 exists before it is read as the length; an area
        // at 40 with length byte 3 needs at least 64 bytes of data.
        if (start + 8 > data.length || start + TypeConverter.byteToInt(data[start + 1]) * 8 > data.length) {
            throw new IllegalArgumentException(pastEnd(name + " area", start));
        }
        // Covers length times 8 bytes from start, so the last byte of the area, its checksum, is
        // included.
        if (TypeConverter.checksum(data, start, TypeConverter.byteToInt(data[start + 1]) * 8) != 0) {
            throw new IllegalArgumentException(name + " area at offset " + start + " has a bad checksum");
        }
        return start;
    }

    /**
     * Decodes the records of the multi-record area up to the one marked end of list. A record with a
     * bad data checksum is skipped; a bad header ends the area, as the next record cannot be found.
     */
    private static void decodeMultiRecords(byte[] data, int start, List<FruRecord> records, List<String> problems) {
        boolean last = false;
        // Each pass moves forward by at least the 5 header bytes, and the bounds checks throw once
        // the data runs out, so a missing end-of-list flag cannot loop forever.
        for (int record = start; !last; ) {
            if (record + RECORD_HEADER_SIZE > data.length) {
                throw new IllegalArgumentException(pastEnd("Multi-record", record));
            }
            // With a bad header checksum the length and end-of-list bits are unknown, so the walk
            // stops by throwing.
            if (TypeConverter.checksum(data, record, RECORD_HEADER_SIZE) != 0) {
                throw new IllegalArgumentException("Multi-record header at offset " + record + " has a bad checksum");
            }
            // Byte 2 is the data length, at most 255, so one record body never exceeds 255 bytes.
            int length = TypeConverter.byteToInt(data[record + 2]);
            int body = record + RECORD_HEADER_SIZE;
            if (body + length > data.length) {
                throw new IllegalArgumentException(pastEnd("Multi-record", record));
            }
            // The record checksum at byte 3 makes the record data sum to zero.
            if (TypeConverter.checksum(data, body, length) != data[record + 3]) {
                // Only this record is skipped: its length came from a header that passed its
                // checksum, so the next record can still be found.
                problems.add("Multi-record at offset " + record + " has a bad checksum");
            } else {
                records.add(new RawMultiRecordInfo(TypeConverter.byteToInt(data[record]), data, body, length));
            }
            // Bit 7 of byte 1 marks the last record; it is read even when the body checksum
            // failed.
            last = (data[record + 1] & 0x80) != 0;
            // A record at 64 with length 10 has its body at 69 and the next record at 79.
            record = body + length;
        }
    }

    private static String pastEnd(String name, int start) {
        return name + " at offset " + start + " runs past the end of the FRU data";
    }
}
