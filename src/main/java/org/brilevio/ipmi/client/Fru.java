package org.brilevio.ipmi.client;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import org.brilevio.ipmi.core.coding.commands.fru.record.BoardInfo;
import org.brilevio.ipmi.core.coding.commands.fru.record.ChassisInfo;
import org.brilevio.ipmi.core.coding.commands.fru.record.FruRecord;
import org.brilevio.ipmi.core.coding.commands.fru.record.MultiRecordInfo;
import org.brilevio.ipmi.core.coding.commands.fru.record.PiromInfo;
import org.brilevio.ipmi.core.coding.commands.fru.record.ProductInfo;
import org.brilevio.ipmi.core.coding.commands.fru.record.SpdInfo;
import org.brilevio.ipmi.core.coding.commands.sdr.record.EntityId;
import org.brilevio.ipmi.core.coding.commands.sdr.record.FruDeviceLocatorRecord;

/**
 * One FRU, identified by its FRU device locator record, with the information records read for it and
 * the problems met while reading them.
 */
@SuppressFBWarnings(
		value = "EI_EXPOSE_REP",
		justification = "The decoded areas and locator record of the protocol core are " +
				"handed out by reference for the callers that need their every field")
public final class Fru {

	private final FruDeviceLocatorRecord locator;
	private final List<FruRecord> records;
	private final List<String> problems;

	Fru(FruDeviceLocatorRecord locator, List<FruRecord> records, List<String> problems) {
		this.locator = locator;
		// Both lists are copied and wrapped, so later changes by the caller do not show and
		// callers cannot modify them.
		this.records = Collections.unmodifiableList(new ArrayList<>(records));
		this.problems = Collections.unmodifiableList(new ArrayList<>(problems));
	}

	/** @return the FRU device id of the locator */
	public int id() {
		return locator.getDeviceId();
	}

	/** @return the name assigned to the physical FRU */
	public String name() {
		return locator.getName();
	}

	/** @return the entity the FRU is part of */
	public EntityId entity() {
		// The entity is decoded from the locator's raw id on every call.
		return EntityId.parseInt(locator.getFruEntityId());
	}

	/** @return the instance number of the entity */
	public int entityInstance() {
		return locator.getFruEntityInstance();
	}

	/**
	 * The best available manufacturer, in order product, board, SPD and PIROM, empty when no record
	 * states one.
	 *
	 * <p>A PIROM area is taken to state Intel.</p>
	 *
	 * @return the best available manufacturer, trimmed
	 */
	public String manufacturer() {
		// "Intel" is returned only when no product, board or SPD area gives a non-blank
		// manufacturer and a PIROM area exists.
		return first(
				ProductInfo::getManufacturerName,
				BoardInfo::getBoardManufacturer,
				SpdInfo::getManufacturer,
				pirom -> "Intel");
	}

	/**
	 * The best available product identification, in order product, board, SPD and PIROM, empty when
	 * no record states one.
	 *
	 * @return the best available product identification, trimmed
	 */
	public String model() {
		return first(
				ProductInfo::getProductName,
				BoardInfo::getBoardProductName,
				SpdInfo::getPartNumber,
				PiromInfo::getSSpec);
	}

	/**
	 * The best available serial number, in order product, board, SPD and PIROM, empty when no record
	 * states one.
	 *
	 * @return the best available serial number, trimmed
	 */
	public String serialNumber() {
		return first(
				ProductInfo::getProductSerialNumber,
				BoardInfo::getBoardSerialNumber,
				SpdInfo::getSerialNumber,
				PiromInfo::getPpin);
	}

	/**
	 * The best available part number, in order product, board, SPD and PIROM, empty when no record
	 * states one.
	 *
	 * @return the best available part number, trimmed
	 */
	public String partNumber() {
		return first(
				ProductInfo::getProductModelNumber,
				BoardInfo::getBoardPartNumber,
				SpdInfo::getPartNumber,
				PiromInfo::getPartNumber);
	}

	// The first non-blank value among the product, board, SPD and PIROM areas, trimmed, or empty
	private String first(
			Function<ProductInfo, String> fromProduct,
			Function<BoardInfo, String> fromBoard,
			Function<SpdInfo, String> fromSpd,
			Function<PiromInfo, String> fromPirom) {
		// A missing area and a getter returning null are treated alike, and a blank value counts
		// as missing, so a product name of "   " falls through to the board name.
		var value = product().map(fromProduct).orElse(null);
		if (value == null || value.trim().isEmpty()) {
			value = board().map(fromBoard).orElse(null);
		}
		if (value == null || value.trim().isEmpty()) {
			value = spd().map(fromSpd).orElse(null);
		}
		if (value == null || value.trim().isEmpty()) {
			value = pirom().map(fromPirom).orElse(null);
		}
		// A PIROM getter returning blank also ends here and gives "".
		return value == null ? "" : value.trim();
	}

	/** @return the board information area, when present, empty otherwise. */
	public Optional<BoardInfo> board() {
		return area(BoardInfo.class);
	}

	/** @return the product information area, when present, empty otherwise. */
	public Optional<ProductInfo> product() {
		return area(ProductInfo.class);
	}

	/** @return the chassis information area, when present, empty otherwise. */
	public Optional<ChassisInfo> chassis() {
		return area(ChassisInfo.class);
	}

	/** @return the memory module information, when present, empty otherwise */
	public Optional<SpdInfo> spd() {
		return area(SpdInfo.class);
	}

	/** @return the Intel processor identification, when present, empty otherwise */
	public Optional<PiromInfo> pirom() {
		return area(PiromInfo.class);
	}

	private <T extends FruRecord> Optional<T> area(Class<T> type) {
		// Only the first record of a type is used, and later records of the same type are ignored.
		for (FruRecord record : records) {
			// isInstance also matches subclasses of the requested type.
			if (type.isInstance(record)) {
				return Optional.of(type.cast(record));
			}
		}
		return Optional.empty();
	}

	/** @return every multi record of the FRU, in order, never <code>null</code> */
	public List<MultiRecordInfo> multiRecords() {
		// A fresh list is built on each call, keeping the record order.
		var multiRecords = new ArrayList<MultiRecordInfo>();
		for (FruRecord record : records) {
			if (record instanceof MultiRecordInfo) {
				multiRecords.add((MultiRecordInfo) record);
			}
		}
		return Collections.unmodifiableList(multiRecords);
	}

	/** @return every information record of the FRU, in order, never <code>null</code> */
	public List<FruRecord> records() {
		return records;
	}

	/** @return the locator record of this FRU */
	public FruDeviceLocatorRecord locator() {
		return locator;
	}

	/** @return whether no problem was met while reading the FRU */
	public boolean complete() {
		// Depends only on the problems found, so a FRU with no records and no problems counts as
		// complete.
		return problems.isEmpty();
	}

	/** @return why {@link #complete()} is false, empty otherwise, never <code>null</code> */
	public List<String> problems() {
		return problems;
	}

	@Override
	public String toString() {
		// Each of manufacturer, model and serial number scans the records again.
		var text = new StringBuilder("FRU ").append(id()).append(' ').append(name())
				.append(" (").append(entity()).append(' ').append(entityInstance()).append("): ")
				.append(manufacturer()).append(' ').append(model()).append(" S/N ").append(serialNumber());
		if (!complete()) {
			text.append(", incomplete: ").append(problems);
		}
		return text.toString();
	}
}
