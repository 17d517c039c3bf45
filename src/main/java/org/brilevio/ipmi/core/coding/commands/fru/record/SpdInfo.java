package org.brilevio.ipmi.core.coding.commands.fru.record;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.brilevio.ipmi.core.common.TypeConverter;

/**
 * Serial presence detect data stored in a FRU Device.
 */
public class SpdInfo extends FruRecord {

	/**
	 * Only these three codes pass the constructor's switch. Other types in MEMORY_TYPES are
	 * recognised by isSpd but rejected when decoding.
	 */
	private static final int DDR3 = 0x0B;
	private static final int DDR4 = 0x0C;
	private static final int DDR5 = 0x12;

	/** Memory types from SPD byte 2 */
	final private static Map<Integer, String> MEMORY_TYPES = new HashMap<>();

	static {
		MEMORY_TYPES.put(0x07, "DDR");
		MEMORY_TYPES.put(0x08, "DDR2");
		MEMORY_TYPES.put(0x09, "DDR2 FB-DIMM");
		MEMORY_TYPES.put(0x0A, "DDR2 FB-DIMM probe");
		MEMORY_TYPES.put(DDR3, "DDR3");
		MEMORY_TYPES.put(DDR4, "DDR4");
		MEMORY_TYPES.put(0x0E, "DDR4E");
		MEMORY_TYPES.put(0x0F, "LPDDR3");
		MEMORY_TYPES.put(0x10, "LPDDR4");
		MEMORY_TYPES.put(0x11, "LPDDR4X");
		MEMORY_TYPES.put(DDR5, "DDR5");
		MEMORY_TYPES.put(0x13, "LPDDR5");
		MEMORY_TYPES.put(0x14, "DDR5 NVDIMM-P");
		MEMORY_TYPES.put(0x15, "LPDDR5X");
	}

	/** Module types from DDR3 SPD byte 3 */
	private static final String[] DDR3_MODULE_TYPES = { null, "RDIMM", "UDIMM", "SO-DIMM", "Micro-DIMM", "Mini-RDIMM",
			"Mini-UDIMM", "Mini-CDIMM", "72b-SO-UDIMM", "72b-SO-RDIMM", "72b-SO-CDIMM", "LRDIMM", "16b-SO-DIMM",
			"32b-SO-DIMM" };

	/** Module types from DDR4 SPD byte 3 */
	private static final String[] DDR4_MODULE_TYPES = { null, "RDIMM", "UDIMM", "SO-DIMM", "LRDIMM", "Mini-RDIMM",
			"Mini-UDIMM", null, "72b-SO-RDIMM", "72b-SO-UDIMM", null, null, "16b-SO-DIMM", "32b-SO-DIMM" };

	/** Module types from DDR5 SPD byte 3 */
	private static final String[] DDR5_MODULE_TYPES = { null, "RDIMM", "UDIMM", "SO-DIMM", "LRDIMM", "CUDIMM", "CSODIMM",
			"MRDIMM", "CAMM2", null, "DDIMM", "Solder down" };

	/** DDR4 supported densities from SPD byte 4 */
	private static final int[] DDR4_DENSITIES = { 256, 512, 1024, 2048, 4096, 8192, 12288, 16384, 24576, 32768 };

	/** Module manufacturers as JEDEC manufacturer bank << 8 | code */
	private static Map<Integer, String> manufacturers;

	private final String memoryType;
	private final String moduleType;
	private final int capacityMegabytes;
	private final boolean ecc;

	private final String manufacturer;
	private final String dramManufacturer;
	private final String partNumber;
	private final String serialNumber;
	private final int manufacturingYear;
	private final int manufacturingWeek;

	/**
	 * Decodes the serial presence detect data of a DDR3, DDR4 or DDR5 SDRAM memory module.
	 * @param fruData all data stored in the FRU Device
	 * @param offset offset of the SPD data in {@code fruData}
	 */
	public SpdInfo(byte[] fruData, int offset) {
		memoryType = memoryType(fruData, offset);
		if (memoryType == null) {
			throw new IllegalArgumentException("Not SPD data");
		}
		final int type = TypeConverter.byteToInt(fruData[offset + 2]);
		final int identification;
		final int partNumberOffset;
		final int partNumberLength;
		final int revisionLength;
		switch (type) {
			case DDR3:
				identification = 117;
				partNumberOffset = 128;
				partNumberLength = 18;
				revisionLength = 2;
				break;
			case DDR4:
				identification = 320;
				partNumberOffset = 329;
				partNumberLength = 20;
				revisionLength = 1;
				break;
			case DDR5:
				identification = 512;
				partNumberOffset = 521;
				partNumberLength = 30;
				revisionLength = 1;
				break;
			default:
				throw new IllegalArgumentException("The SPD data of a " + memoryType + " module is not decoded");
		}
		// The DRAM manufacturer ID follows the part number and revision code. DDR3 gives
		// 128+18+2=148, DDR4 gives 350, DDR5 gives 552.
		final int dramManufacturerOffset = partNumberOffset + partNumberLength + revisionLength;

		// This covers every fixed offset read below, since all of them lie before the end of the
		// part number. The DRAM manufacturer lies past it and is read only when present.
		if (fruData.length < offset + partNumberOffset + partNumberLength) {
			throw new IllegalArgumentException("The " + memoryType + " SPD data is truncated: " +
					(fruData.length - offset) + " of " + (partNumberOffset + partNumberLength) + " bytes read");
		}
		// Copying makes every later index relative to the SPD start. Any trailing FRU data stays
		// in spd.
		final byte[] spd = new byte[fruData.length - offset];
		System.arraycopy(fruData, offset, spd, 0, spd.length);

		// Table entries that are null, or codes past the table end, become "Module type %Xh". DDR4
		// code 7 gives "Module type 7h".
		int moduleTypeCode = spd[3] & 0x0F;
		String[] names = (type == DDR3) ? DDR3_MODULE_TYPES : (type == DDR4) ? DDR4_MODULE_TYPES : DDR5_MODULE_TYPES;
		String name = (moduleTypeCode < names.length) ? names[moduleTypeCode] : null;
		moduleType = (name == null) ? String.format("Module type %Xh", moduleTypeCode) : name;

		capacityMegabytes = (type == DDR5) ? ddr5Capacity(spd) : ddr3Ddr4Capacity(spd, type);
		// Bits 3-4 of the bus width byte. Any non-zero value counts as ECC.
		ecc = ((spd[(type == DDR3) ? 8 : (type == DDR4) ? 13 : 235] >> 3) & 0b11) != 0;

		manufacturer = manufacturer(spd, identification);
		int year = bcd(spd[identification + 3]);
		// bcd returns -1 for invalid nibbles, so both invalid and zero give 0. 0x21 gives 2021.
		manufacturingYear = (year > 0) ? (2000 + year) : 0;
		int week = bcd(spd[identification + 4]);
		// Invalid BCD or a week outside 1..53 is stored as 0.
		manufacturingWeek = (week >= 1) && (week <= 53) ? week : 0;
		serialNumber = serialNumber(spd, identification + 5);
		partNumber = ascii(spd, partNumberOffset, partNumberLength);

		dramManufacturer = (spd.length >= dramManufacturerOffset + 2) ? manufacturer(spd, dramManufacturerOffset) : "";
	}

	/**
	 * Checks whether the serial presence detect data of a DDR3, DDR4 or DDR5 SDRAM memory module can be decoded.
	 * @param fruData all data stored in the FRU Device
	 * @param offset offset of the SPD data in {@code fruData}
	 * @return {@code true} if the data can be decoded
	 */
	public static boolean isSpd(byte[] fruData, int offset) {
		return memoryType(fruData, offset) != null;
	}

	/**
	 * Returns null instead of throwing for fewer than 3 bytes. A first byte of 0x01 is rejected
	 * even when byte 2 names a known type.
	 */
	private static String memoryType(byte[] fruData, int offset) {
		if (fruData.length < offset + 3) {
			return null;
		}
		if (fruData[offset] == 0x01) {
			return null;
		}
		return MEMORY_TYPES.get(TypeConverter.byteToInt(fruData[offset + 2]));
	}

	/**
	 * Capacity is density/8 MB per die, times busWidth/deviceWidth devices per rank, times ranks.
	 * DDR3 with 4096 Mb, 64-bit bus, x8 devices and 2 ranks gives 512*8*2=8192 MB.
	 */
	private static int ddr3Ddr4Capacity(byte[] spd, int type) {
		final int organization = spd[(type == DDR3) ? 7 : 12]; // module organization
		final int ranks = ((organization >> 3) & 0b111) + 1;
		final int busWidth = 8 << (spd[(type == DDR3) ? 8 : 13] & 0b111); // primary bus width
		final int deviceWidth = 4 << (organization & 0b111); // SDRAM device width

		// Codes above 9 give density 0, and so a capacity of 0.
		final int density = densityMegabits(spd[4] & 0x0F); // SDRAM density and banks
		if (type == DDR3) {
			return (density / 8) * busWidth / deviceWidth * ranks;
		}
		final boolean asymmetrical = (organization & (1 << 6)) != 0;
		// With asymmetric composition, the first half of the ranks (rounded up) use byte 6 and the
		// rest use byte 10. Three ranks give 2 primary and 1 secondary.
		final int evenRanks = asymmetrical ? ((ranks + 1) / 2) : ranks;
		int capacity = ddr4RankCapacity(density, spd[6], busWidth, deviceWidth) * evenRanks;
		if (asymmetrical) {
			// Asymmetrical module composition
			final int step = Arrays.binarySearch(DDR4_DENSITIES, density) - ((spd[10] >> 2) & 0b11);
			final int secondaryDensity = (step >= 0) ? DDR4_DENSITIES[step] : 0;
			capacity += ddr4RankCapacity(secondaryDensity, spd[10], busWidth, deviceWidth) * (ranks - evenRanks);
		}
		return capacity;
	}

	private static int ddr4RankCapacity(int density, int packageType, int busWidth, int deviceWidth) {
		// The die count from bits 4-6 applies only when the low two bits are 0b10; otherwise it is
		// 1.
		final int dies = ((packageType & 0b11) == 0b10) ? ((packageType >> 4) & 0b111) + 1 : 1;
		return (density / 8) * busWidth / deviceWidth * dies;
	}

	private static int ddr5Capacity(byte[] spd) {
		final int ranks = ((spd[234] >> 3) & 0b111) + 1;
		// The multiplier is 1, 2, 4 or 8, applied to the whole module on return.
		final int channels = 1 << ((spd[235] >> 5) & 0b11); // secondary bus width
		final int busWidth = 8 << (spd[235] & 0b111); // primary bus width
		final boolean asymmetrical = (spd[234] & (1 << 6)) != 0;
		final int evenRanks = asymmetrical ? ((ranks + 1) / 2) : ranks;
		// Density bytes 4 and 8 are the first and second rank groups. ddr5RankCapacity also reads
		// byte densityByte+2, which is 6 or 10.
		int capacity = ddr5RankCapacity(spd, 4, busWidth) * evenRanks;
		if (asymmetrical) {
			// Asymmetrical module composition
			capacity += ddr5RankCapacity(spd, 8, busWidth) * (ranks - evenRanks);
		}
		return capacity * channels;
	}

	private static int ddr5RankCapacity(byte[] spd, int densityByte, int busWidth) {
		// Density codes 0 or above 8, and die codes above 5, give 0. Code 2 with 1 die, a 64-bit
		// bus and x8 devices gives 8192/8*1*64/8=8192 MB per rank.
		final int[] densities = { 0, 4096, 8192, 12288, 16384, 24576, 32768, 49152, 65536 }; // megabits
		int density = spd[densityByte] & 0x1F;
		int[] diesPerPackage = { 1, 2, 2, 4, 8, 16 };
		int diesCode = (spd[densityByte] >> 5) & 0b111;
		int dies = (diesCode < diesPerPackage.length) ? diesPerPackage[diesCode] : 0;
		int ioWidth = 4 << ((spd[densityByte + 2] >> 5) & 0b111); // SDRAM device width
		return (density < densities.length ? densities[density] : 0) / 8 * dies * busWidth / ioWidth;
	}

	private static int densityMegabits(int code) {
		switch (code) {
			case 8:
				return 12 * 1024;
			case 9:
				return 24 * 1024;
			default:
				return (code <= 7) ? (256 << code) : 0;
		}
	}

	/**
	 * @param spd the SPD data
	 * @param offset the offset in {@code spd} of the bank number of continuation codes followed by the manufacturer
	 *   identification code
	 * @return manufacturer name
	 */
	private static String manufacturer(byte[] spd, int offset) {
		// The table key is bank<<8 | code, with the parity bit kept in code. Bank 1, code 0x2C
		// gives 0x12C.
		int bank = (spd[offset] & 0x7F) + 1; // continuation count + 1
		int code = TypeConverter.byteToInt(spd[offset + 1]); // continuation odd parity and the manufacturer identification code
		// Both 0x00 and 0xFF yield an empty name.
		if ((code == 0x00) || (code == 0xFF)) {
			return ""; // not defined or empty
		}
		String name = manufacturers().get(bank << 8 | code);
		// Locale.ROOT keeps the digits ASCII whatever the default locale is.
		return (name == null) ? String.format(Locale.ROOT, "JEDEC bank %d code %02Xh", bank, code) : name;
	}

	/** @return the JEDEC manufacturer table */
	private static synchronized Map<Integer, String> manufacturers() {
		if (manufacturers == null) {
			final Map<Integer, String> map = new HashMap<>();
			try (
					BufferedReader reader = new BufferedReader(new InputStreamReader(
							SpdInfo.class.getResourceAsStream("jedec-manufacturers.txt"),
							StandardCharsets.UTF_8))) {
				for (String line = reader.readLine(); line != null; line = reader.readLine()) {
					if (!line.startsWith("#")) {
						// A limit of 3 keeps spaces inside the manufacturer name.
						final String[] fields = line.split(" ", 3);
						map.put(Integer.parseInt(fields[0]) << 8 | Integer.parseInt(fields[1], 16), fields[2]);
					}
				}
			} catch (IOException e) {
				throw new IllegalStateException("Cannot read the JEDEC manufacturer table", e);
			}
			// Assigned only after a full read, so a failed read leaves null and the next call
			// retries.
			manufacturers = map;
		}
		return manufacturers;
	}

	/**
	 * @param spd the SPD data
	 * @param offset the offset in {@code spd} of the serial number
	 * @return the serial number encoded as a hexadecimal number or an empty string if it is empty
	 */
	private static String serialNumber(byte[] spd, int offset) {
		// Four bytes become 8 hex digits, so 12 34 AB CD gives "1234ABCD". All 0x00 or all 0xFF
		// gives "".
		final StringBuilder text = new StringBuilder();
		boolean zeros = true;
		boolean ones = true;
		for (int i = offset; i < offset + 4; i++) {
			text.append(String.format("%02X", spd[i] & 0xFF));
			zeros &= spd[i] == 0;
			ones &= spd[i] == (byte) 0xFF;
		}
		return (zeros || ones) ? "" : text.toString();
	}

	/**
	 * @param value binary-coded decimal data, each nibble is a one-digit decimal value
	 * @return the decoded value
	 */
	private static int bcd(byte value) {
		int msd = (value >> 4) & 0x0F;
		int lsd = value & 0x0F;
		// 0x21 gives 21; any nibble above 9 gives -1.
		return (msd > 9) || (lsd > 9) ? -1 : (msd * 10 + lsd);
	}

	/** @return the memory type */
	public String getMemoryType() {
		return memoryType;
	}

	/** @return the module type */
	public String getModuleType() {
		return moduleType;
	}

	/** @return the memory capacity in megabytes */
	public int getCapacityMegabytes() {
		return capacityMegabytes;
	}

	/** @return whether the module can detect and correct single-bit errors */
	public boolean isEcc() {
		return ecc;
	}

	/** @return the module manufacturer name */
	public String getManufacturer() {
		return manufacturer;
	}

	/** @return the DRAM manufacturer name */
	public String getDramManufacturer() {
		return dramManufacturer;
	}

	/** @return the part number */
	public String getPartNumber() {
		return partNumber;
	}

	/** @return the serial number */
	public String getSerialNumber() {
		return serialNumber;
	}

	/** @return the 4-digit year when the module was made or zero if undefined */
	public int getManufacturingYear() {
		return manufacturingYear;
	}

	/** @return the 2-digit week number when the module was made or zero if undefined */
	public int getManufacturingWeek() {
		return manufacturingWeek;
	}

	@Override
	public String toString() {
		return memoryType + " " + moduleType + " " + capacityMegabytes + " MB " + manufacturer + " " + partNumber +
				" S/N " + serialNumber;
	}
}
