package org.brilevio.ipmi.core.coding.commands.fru.record;

import java.util.Locale;

import org.brilevio.ipmi.core.common.TypeConverter;

/**
 * Processor vital product data decoder
 * 
 * The decoder reads Intel processor information ROM (PIROM) records
 */
public class PiromInfo extends FruRecord {

	/**
	 * PIROM record size
	 */
	private static final int SIZE = 128;

	/**
	 * The specification version supported by this decoder
	 */
	private static final int REVISION = 7;

	/**
	 * Common PIROM header size
	 */
	private static final int HEADER_SIZE = 13;

	/**
	 * Last byte included in the simple checksum validation
	 */
	private static final int STATIC_CHECKSUM = 118;

	/**
	 * S-spec
	 */
	private final String sSpec;

	/**
	 * Supported core count
	 */
	private final int cores;

	/**
	 * True if hyper-threading supported
	 */
	private final boolean hyperThreading;

	/**
	 * Processor bus system physical frequency, MHz
	 */
	private final int systemClockMhz;

	/**
	 * CPUID
	 */
	private final int cpuid;

	/**
	 * Supported base (non-turbo) frequency, MHz
	 */
	private final int baseFrequencyMhz;

	/**
	 * Supported maximal (turbo) frequency, MHz
	 */
	private final int maxFrequencyMhz;

	/**
	 * L2 cache size per core, kilobytes
	 */
	private final int l2KilobytesPerCore;

	/**
	 * L3 cache size, kilobytes
	 */
	private final int l3Kilobytes;

	/**
	 * Awareness of maximal persistent memory capacity, GiB
	 */
	private final int nvmDimmMaxCapacityGigabytes;

	/**
	 * Intel processor part number
	 */
	private final String partNumber;

	/**
	 * TCASE maximum, ℃
	 */
	private final int tcaseMax;

	/**
	 * Thermal design power specified cooling capacity, W
	 */
	private final int tdpWatts;

	/**
	 * Maximal DTS value
	 */
	private final int dtsMax;

	/**
	 * Processor Protected Inventory Number
	 */
	private final String ppin;

	/**
	 * Parse an Intel processor PIROM record
	 * 
	 * @param fruData
	 *            processor ROM record data, potentially more data after the record is allowed
	 * @param offset
	 *            PIROM start offset in {@code fruData}
	 * @throws IllegalArgumentException
	 *             when the record is not necessary PIROM or is not of records revision {@code REVISION}, or is too
	 *             short, or has bad checksum, or a section pointer is pointing outside the record
	 */
	public PiromInfo(byte[] fruData, int offset) {
		// The header is checked before the revision byte is read, so input shorter than 3 bytes
		// never reaches that read.
		if (!isPirom(fruData, offset)) {
			throw new IllegalArgumentException("Not a processor information ROM");
		}
		int revision = TypeConverter.byteToInt(fruData[offset]);
		if (revision != REVISION) {
			throw new IllegalArgumentException(
					"The processor information ROM of data format revision " + revision + " is not decoded");
		}
		// The full 128 bytes are required before any section is read. isPirom only looks at 3
		// bytes.
		if (fruData.length < offset + SIZE) {
			throw new IllegalArgumentException("The processor information ROM is truncated: "
					+ (fruData.length - offset) + " of " + SIZE + " bytes read");
		}
		// The record is copied so that section pointers are offsets from its first byte, not from
		// fruData.
		byte[] rom = new byte[SIZE];
		System.arraycopy(fruData, offset, rom, 0, SIZE);
		int sum = 0;
		// Bytes 0 through 118 inclusive must sum to 0 modulo 256. Adding signed bytes gives the
		// same low 8 bits, so masking the sum is enough.
		for (int i = 0; i <= STATIC_CHECKSUM; i++) {
			sum += rom[i];
		}
		if ((sum & 0xff) != 0) {
			throw new IllegalArgumentException("The processor information ROM has an invalid static checksum");
		}
		// Each length is how many bytes are read from the section start. For example, the
		// processor section reads up to processor+10, hence 11. section() rejects sections that
		// would pass byte 128, so the reads below stay inside rom.
		int processor = section(rom, 0x03, 11);
		int core = section(rom, 0x04, 8);
		int cache = section(rom, 0x06, 6);
		int partNumbers = section(rom, 0x09, 15);
		int thermal = section(rom, 0x0a, 5);
		int ppinData = section(rom, 0x0c, 8);
		// A section with pointer 0 is absent, and its values become "" or 0 rather than failing.
		sSpec = (processor < 0) ? "" : ascii(rom, processor, 6);
		cores = (processor < 0) ? 0 : bcd(rom[processor + 7]);
		hyperThreading = processor >= 0 && (rom[processor + 8] & 1) != 0;
		systemClockMhz = (processor < 0) ? 0 : bcd16(rom, processor + 9);
		cpuid = (core < 0) ? 0 : binary16(rom, core);
		baseFrequencyMhz = (core < 0) ? 0 : bcd16(rom, core + 4);
		maxFrequencyMhz = (core < 0) ? 0 : bcd16(rom, core + 6);
		l2KilobytesPerCore = (cache < 0) ? 0 : binary16(rom, cache);
		l3Kilobytes = (cache < 0) ? 0 : binary16(rom, cache + 2);
		// The field counts 64 GiB units, so a raw value of 2 gives 128.
		nvmDimmMaxCapacityGigabytes = (cache < 0) ? 0 : binary16(rom, cache + 4) * 64;
		partNumber = (partNumbers < 0) ? "" : ascii(rom, partNumbers, 15);
		tcaseMax = (thermal < 0) ? 0 : bcd(rom[thermal]);
		tdpWatts = (thermal < 0) ? 0 : bcd16(rom, thermal + 1);
		dtsMax = (thermal < 0) ? 0 : bcd16(rom, thermal + 3);
		StringBuilder hex = new StringBuilder();
		// The PPIN is stored least significant byte first. Reading from byte 7 down to 0 prints
		// the most significant byte first.
		for (int i = 7; ppinData >= 0 && i >= 0; i--) {
			hex.append(String.format(Locale.ROOT, "%02X", rom[ppinData + i] & 0xff));
		}
		// A missing section or an all-zero PPIN both become "".
		ppin = (hex.length() == 0 || "0000000000000000".contentEquals(hex)) ? "" : hex.toString();
	}

	/**
	 * Check that processor vital product data format specification is supported header
	 * 
	 * @param fruData
	 *            processor ROM record data, potentially more data after the record is allowed
	 * @param offset
	 *            PIROM start offset in {@code fruData}
	 * @return true if the given data is recognized as a processor VPD ROM image
	 */
	public static boolean isPirom(byte[] fruData, int offset) {

		// The input might look like PIROM if data is longer
		// and if format version is supported and top header bytes are correct
		if (fruData.length < offset + 3 || fruData[offset] < 2 || fruData[offset] > 15) {
			// Byte 0 must be a format revision from 2 to 15. Bytes of 80h and above are negative
			// and fail the lower bound.
			return false;
		} else {
			byte first = fruData[offset + 1];
			byte second = fruData[offset + 2];
			// Bytes 1 and 2 must be 80h and 00h, in either order.
			return (first == (byte) 0x80 && second == 0) || (first == 0 && second == (byte) 0x80);
		}
	}

	/**
	 * Decode a section offset
	 * 
	 * @param rom
	 *            ROM data
	 * @param pointer
	 *            Offset of the pointer pointing to the given section
	 * @param length
	 *            Buffer length from the start of the section to the end of the data
	 * @return ROM offset of the section
	 * @throws IllegalArgumentException
	 *             when the section pointer points outside of register area
	 */
	private static int section(byte[] rom, int pointer, int length) {
		int offset = TypeConverter.byteToInt(rom[pointer]);
		// A pointer of 0 marks the section as absent, and -1 is returned as the marker.
		if (offset == 0) {
			return -1;
		}
		// A section may not overlap the 13-byte header or run past the 128-byte record. For
		// example, an offset of 120 with length 11 is rejected.
		if (offset < HEADER_SIZE || offset + length > SIZE) {
			throw new IllegalArgumentException(String.format(Locale.ROOT,
					"The processor information ROM section pointer at %02Xh (%02Xh) is outside the ROM", pointer,
					offset));
		}
		return offset;
	}

	/**
	 * Read a BCD value
	 * 
	 * @param value
	 *            byte from the ROM
	 * @return value
	 */
	private static int bcd(byte value) {
		// Each nibble is one decimal digit, so 42h gives 42.
		return (((value >> 4) & 0x0f) * 10) + (value & 0x0f);
	}

	/**
	 * Read a 2-byte BCD value
	 * 
	 * @param rom
	 *            ROM
	 * @param offset
	 *            offset of the wide value
	 * @return value
	 */
	private static int bcd16(byte[] rom, int offset) {
		// The first byte holds the two low digits. For example, bytes 50h, 12h give 1250.
		return (bcd(rom[offset + 1]) * 100) + bcd(rom[offset]);
	}

	/**
	 * Read a 2-byte binary value
	 * 
	 * @param rom
	 *            ROM
	 * @param offset
	 *            offset of the wide value
	 * @return value
	 */
	private static int binary16(byte[] rom, int offset) {
		// The value is little-endian, so bytes 34h, 12h give 1234h.
		return TypeConverter.byteToInt(rom[offset]) | (TypeConverter.byteToInt(rom[offset + 1]) << 8);
	}

	/**
	 * Return the S-spec
	 * 
	 * @return the S-spec
	 */
	public String getSSpec() {
		return sSpec;
	}

	/**
	 * Return the core count
	 * 
	 * @return the core count
	 */
	public int getCores() {
		return cores;
	}

	/**
	 * Return the hyper-threading support state
	 * 
	 * @return true if hyper-threading is supported
	 */
	public boolean isHyperThreading() {
		return hyperThreading;
	}

	/**
	 * Return the processor system bus clock
	 * 
	 * @return the processor system bus clock in MHz
	 */
	public int getSystemClockMhz() {
		return systemClockMhz;
	}

	/**
	 * Return the processor CPUID
	 * 
	 * @return the processor CPUID
	 */
	public int getCpuid() {
		return cpuid;
	}

	/**
	 * Return the processor base (non-turbo) clock
	 * 
	 * @return the processor base clock in MHz
	 */
	public int getBaseFrequencyMhz() {
		return baseFrequencyMhz;
	}

	/**
	 * Return the processor maximal (turbo) clock
	 * 
	 * @return the processor maximal clock in MHz
	 */
	public int getMaxFrequencyMhz() {
		return maxFrequencyMhz;
	}

	/**
	 * Return the processor L2 cache size per core
	 * 
	 * @return the processor L2 cache size per core in kilobytes
	 */
	public int getL2KilobytesPerCore() {
		return l2KilobytesPerCore;
	}

	/**
	 * Return the processor L3 cache size
	 * 
	 * @return the processor L3 cache size in kilobytes
	 */
	public int getL3Kilobytes() {
		return l3Kilobytes;
	}

	/**
	 * Return the maximum persistent memory capacity the processor can us
	 * 
	 * @return the maximum persistent memory capacity the processor can us in gigabytes
	 */
	public int getNvmDimmMaxCapacityGigabytes() {
		return nvmDimmMaxCapacityGigabytes;
	}

	/**
	 * Return the processor order code
	 * 
	 * @return the processor order code
	 */
	public String getPartNumber() {
		return partNumber;
	}

	/**
	 * Return the case maximal temperature
	 * 
	 * @return the case maximal temperature in degrees Celsius
	 */
	public int getTcaseMax() {
		return tcaseMax;
	}

	/**
	 * Return the thermal design power
	 * 
	 * @return the thermal design power in watts
	 */
	public int getTdpWatts() {
		return tdpWatts;
	}

	/**
	 * Return the processor maximal temperature
	 * 
	 * @return the processor maximal temperature in the units of DTS
	 */
	public int getDtsMax() {
		return dtsMax;
	}

	/**
	 * Return the PPIN (Processor Protected Inventory Number)
	 * 
	 * @return the PPIN as uppercase hexadecimal string
	 */
	public String getPpin() {
		return ppin;
	}

	@Override
	public String toString() {
		return "Intel " + sSpec + " " + cores + " cores " + baseFrequencyMhz + " MHz " + partNumber + " PPIN " + ppin;
	}

}
