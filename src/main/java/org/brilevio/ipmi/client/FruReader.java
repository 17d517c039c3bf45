package org.brilevio.ipmi.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.brilevio.ipmi.core.coding.commands.IpmiCommandCoder;
import org.brilevio.ipmi.core.coding.commands.ResponseData;
import org.brilevio.ipmi.core.coding.commands.app.SendMessage;
import org.brilevio.ipmi.core.coding.commands.fru.BaseUnit;
import org.brilevio.ipmi.core.coding.commands.fru.GetFruInventoryAreaInfo;
import org.brilevio.ipmi.core.coding.commands.fru.GetFruInventoryAreaInfoResponseData;
import org.brilevio.ipmi.core.coding.commands.fru.ReadFruData;
import org.brilevio.ipmi.core.coding.commands.fru.ReadFruDataResponseData;
import org.brilevio.ipmi.core.coding.commands.fru.record.BoardInfo;
import org.brilevio.ipmi.core.coding.commands.fru.record.ChassisInfo;
import org.brilevio.ipmi.core.coding.commands.fru.record.FruRecord;
import org.brilevio.ipmi.core.coding.commands.fru.record.ProductInfo;
import org.brilevio.ipmi.core.coding.commands.sdr.record.CompactSensorRecord;
import org.brilevio.ipmi.core.coding.commands.sdr.record.EntityId;
import org.brilevio.ipmi.core.coding.commands.sdr.record.FruDeviceLocatorRecord;
import org.brilevio.ipmi.core.coding.commands.sdr.record.ManagementControllerDeviceLocatorRecord;
import org.brilevio.ipmi.core.coding.commands.sdr.record.SensorRecord;
import org.brilevio.ipmi.core.coding.payload.CompletionCode;
import org.brilevio.ipmi.core.coding.payload.lan.IPMIException;
import org.brilevio.ipmi.core.coding.payload.lan.IpmiLanMessage;

/**
 * Collects the readable FRUs from the FRU device locator records, the BMC's FRU 0 and the management
 * controllers that hold a FRU device. Reads of bridged controllers go through Send Message; the largest
 * FRU data size a controller accepts is learned once and reused on the reads that follow.
 */
final class FruReader {

	/**
	 * The FRU device ID that holds the system board information.
	 */
	static final int SYSTEM_BOARD_FRU_ID = 0;

	/**
	 * The largest FRU data size one read asks for.
	 */
	private static final int MAX_READ_SIZE = 255;

	/**
	 * The smallest FRU data size worth retrying a rejected read with.
	 */
	private static final int MIN_READ_SIZE = 16;

	/**
	 * The completion code a FRU read answers with when the FRU data size is too long for the command.
	 */
	private static final int REQUEST_DATA_LENGTH_INVALID = 0xC7;

	/**
	 * The completion code a FRU read answers with when the response cannot hold the requested bytes.
	 */
	private static final int CANNOT_RETURN_REQUESTED_BYTES = 0xCA;

	/**
	 * The name given to the system board when every FRU record leaves it nameless.
	 */
	private static final String SYSTEM_BOARD_NAME = "System Board";

	/**
	 * The key of the system board FRU on the BMC.
	 */
	private static final int SYSTEM_BOARD_KEY = key(IpmiLanMessage.BMC_ADDRESS, 0, SYSTEM_BOARD_FRU_ID);

	private final List<SensorRecord> records;
	private final Set<Integer> selectedIds;
	/**
	 * Holds the key of every FRU already returned, so each FRU is returned at most once across the
	 * locator, FRU 0 and controller passes.
	 */
	private final Set<Integer> returned = new HashSet<>();
	/**
	 * Controller keys whose inventory area info request timed out; they are not asked again.
	 */
	private final Set<Integer> silentControllers = new HashSet<>();
	/**
	 * Read size learned per controller key, reused by later reads to skip the rejected sizes.
	 */
	private final Map<Integer, Integer> readSizes = new HashMap<>();

	/**
	 * Replaced on every next() call, before any read is sent.
	 */
	private Exchange exchange;
	/**
	 * Stays null until FRU 0 is first needed, then holds the cached read, possibly empty.
	 */
	private List<FruRecord> systemBoard;
	private List<String> systemBoardProblems = Collections.emptyList();
	/**
	 * Position of the locator pass in records; controllerIndex is the separate position of the
	 * controller pass.
	 */
	private int index;
	private int controllerIndex;

	FruReader(List<SensorRecord> records, Set<Integer> selectedIds) {
		this.records = records;
		this.selectedIds = selectedIds;
	}

	/**
	 * @param exchange the message channel to read over.
	 * @return the next FRU, or {@code null} once every selected FRU has been read.
	 */
	Fru next(Exchange exchange) {
		this.exchange = exchange;
		while (index < records.size()) {
			Fru fru = locate(records.get(index));
			index++;
			if (fru != null) {
				return fru;
			}
		}
		// FRU 0 of the BMC when no record located it, with its problems when it could not be read.
		if ((!systemBoard().isEmpty() || !systemBoardProblems.isEmpty()) && returned.add(SYSTEM_BOARD_KEY)) {
			FruDeviceLocatorRecord locator = bmcLocator();
			locator.setFruEntityId(EntityId.SystemBoard.getCode());
			locator.setName(systemBoardName(systemBoard));
			return new Fru(locator, systemBoard, systemBoardProblems);
		}
		// Management controllers that host their own FRU device.
		while (isSelected(SYSTEM_BOARD_FRU_ID) && controllerIndex < records.size()) {
			Fru fru = controllerFru0(records.get(controllerIndex));
			controllerIndex++;
			if (fru != null) {
				return fru;
			}
		}
		return null;
	}

	private Fru locate(SensorRecord record) {
		// Each FRU device locator record is the description of one FRU device.
		if (record instanceof FruDeviceLocatorRecord) {
			FruDeviceLocatorRecord locator = (FruDeviceLocatorRecord) record;
			if (!locates(locator)) {
				return null;
			}
			// A locator for the BMC's FRU 0 reuses the cached read instead of reading it again.
			Fru fru = key(locator) == SYSTEM_BOARD_KEY ? new Fru(locator, systemBoard(), systemBoardProblems)
					: read(locator);
			// Marked after the read, so a later record with the same key is skipped by locates().
			returned.add(key(locator));
			return fru;
		}
		// A compact sensor on the system board stands for FRU 0 when no locator record names it.
		if (anchorsSystemBoard(record) && (!systemBoard().isEmpty() || !systemBoardProblems.isEmpty())) {
			CompactSensorRecord sensor = (CompactSensorRecord) record;
			FruDeviceLocatorRecord locator = bmcLocator();
			locator.setFruEntityId(EntityId.SystemBoard.getCode());
			locator.setFruEntityInstance(sensor.getEntityInstanceNumber());
			// The sensor's entity instance is appended to the name, for example "System Board 1".
			locator.setName(systemBoardName(systemBoard) + ' ' + sensor.getEntityInstanceNumber());
			returned.add(SYSTEM_BOARD_KEY);
			return new Fru(locator, systemBoard, systemBoardProblems);
		}
		return null;
	}

	/**
	 * Mirrors the order of next() using only the record fields and cached state; it sends no
	 * request.
	 */
	boolean exhausted() {
		// Before FRU 0 has been read, it counts as pending whenever it is selected.
		boolean fru0 = !returned.contains(SYSTEM_BOARD_KEY) && (systemBoard == null
				? isSelected(SYSTEM_BOARD_FRU_ID)
				: (!systemBoard.isEmpty() || !systemBoardProblems.isEmpty()));
		for (int i = index; i < records.size(); i++) {
			SensorRecord record = records.get(i);
			if (record instanceof FruDeviceLocatorRecord ? locates((FruDeviceLocatorRecord) record)
					: fru0 && anchorsSystemBoard(record)) {
				return false;
			}
		}
		if (fru0) {
			return false;
		}
		for (int i = controllerIndex; isSelected(SYSTEM_BOARD_FRU_ID) && i < records.size(); i++) {
			SensorRecord record = records.get(i);
			if (holdsFru0(record)) {
				ManagementControllerDeviceLocatorRecord controller = (ManagementControllerDeviceLocatorRecord) record;
				FruDeviceLocatorRecord locator = bmcLocator();
				locator.setDeviceAccessAddress(controller.getDeviceAddress());
				locator.setManagementChannelNumber(controller.getChannelNumber());
				// As in controllerFru0(), the BMC's own controller and a FRU already returned yield nothing.
				if (isBridged(locator) && !returned.contains(key(locator))) {
					return false;
				}
			}
		}
		return true;
	}

	private boolean locates(FruDeviceLocatorRecord locator) {
		// Only logical FRU devices are read, and only once per key.
		return locator.isLogical() && isSelected(locator.getDeviceId()) && !returned.contains(key(locator));
	}

	private boolean anchorsSystemBoard(SensorRecord record) {
		return record instanceof CompactSensorRecord
				&& EntityId.SystemBoard.equals(((CompactSensorRecord) record).getEntityId())
				&& !returned.contains(SYSTEM_BOARD_KEY);
	}

	private static boolean holdsFru0(SensorRecord record) {
		return record instanceof ManagementControllerDeviceLocatorRecord
				&& ((ManagementControllerDeviceLocatorRecord) record).isSupportsFruInventoryDevice();
	}

	private Fru controllerFru0(SensorRecord record) {
		if (!holdsFru0(record)) {
			return null;
		}
		ManagementControllerDeviceLocatorRecord controller = (ManagementControllerDeviceLocatorRecord) record;
		FruDeviceLocatorRecord locator = bmcLocator();
		locator.setDeviceAccessAddress(controller.getDeviceAddress());
		locator.setManagementChannelNumber(controller.getChannelNumber());
		locator.setFruEntityId(controller.getEntityId());
		locator.setFruEntityInstance(controller.getEntityInstance());
		locator.setName(controller.getName());
		// A controller at the BMC address (20h) is skipped here because FRU 0 of the BMC is
		// handled earlier.
		if (isBridged(locator) && !returned.contains(key(locator))) {
			Fru fru = read(locator);
			returned.add(key(locator));
			return fru;
		}
		return null;
	}

	private List<FruRecord> systemBoard() {
		if (systemBoard == null) {
			List<String> problems = new ArrayList<>();
			List<FruRecord> records = isSelected(SYSTEM_BOARD_FRU_ID) ? inventory(bmcLocator(), problems)
					: Collections.emptyList();
			// The cache fields are assigned only after this check.
			IpmiClient.failIfInterrupted("FRU 0");
			systemBoardProblems = problems;
			systemBoard = records;
		}
		return systemBoard;
	}

	private Fru read(FruDeviceLocatorRecord locator) {
		List<String> problems = new ArrayList<>();
		List<FruRecord> records = inventory(locator, problems);
		IpmiClient.failIfInterrupted("FRU " + locator.getDeviceId());
		return new Fru(locator, records, problems);
	}

	private boolean isSelected(int deviceId) {
		// A null selection selects every device ID.
		return selectedIds == null || selectedIds.contains(deviceId);
	}

	/**
	 * A FRU is named by the bus it lies behind, the device ID and the LUN; the management channel only
	 * qualifies bridged FRUs.
	 */
	private static int key(int deviceAccessAddress, int lun, int deviceId) {
		// Layout: device ID in bits 0-7, LUN in bits 8-9, 8-bit address from bit 10; key(32, 0, 0)
		// = 32 << 10 = 32768.
		return deviceAccessAddress << 10 | lun << 8 | deviceId;
	}

	private static int key(FruDeviceLocatorRecord locator) {
		// FRUs on the BMC itself use channel 0 whatever the record says, so they match
		// SYSTEM_BOARD_KEY.
		int channel = isBridged(locator) ? locator.getManagementChannelNumber() : 0;
		return channel << 18 | key(address(locator), locator.getAccessLun(), locator.getDeviceId());
	}

	/**
	 * A FRU device description without a locator record: the BMC's own FRU device 0.
	 */
	private static FruDeviceLocatorRecord bmcLocator() {
		FruDeviceLocatorRecord locator = new FruDeviceLocatorRecord();
		// Stored as a 7-bit address: address() turns 10h into 20h, the BMC.
		locator.setDeviceAccessAddress(16);
		locator.setDeviceId(SYSTEM_BOARD_FRU_ID);
		locator.setLogical(true);
		return locator;
	}

	private static int address(FruDeviceLocatorRecord locator) {
		// Turns the 7-bit access address into the 8-bit slave address, for example 41h into 82h.
		return locator.getDeviceAccessAddress() << 1;
	}

	private static boolean isBridged(FruDeviceLocatorRecord locator) {
		// Any FRU not at 20h is reached through Send Message.
		return address(locator) != IpmiLanMessage.BMC_ADDRESS;
	}

	private static String describe(FruDeviceLocatorRecord locator) {
		// The LUN is shown only when it is not 0.
		return String.format("the controller at %02Xh on channel %d",
				address(locator), locator.getManagementChannelNumber())
				+ (locator.getAccessLun() == 0 ? "" : ", LUN " + locator.getAccessLun());
	}

	private <R extends ResponseData> R send(FruDeviceLocatorRecord locator, IpmiCommandCoder<R> command) {
		// Bridged commands are wrapped in Send Message to the locator's channel and 8-bit address.
		if (isBridged(locator)) {
			return exchange.send(new SendMessage<>(
					locator.getManagementChannelNumber(), address(locator), command));
		}
		return exchange.send(command);
	}

	/**
	 * Names the system board by its board or product record, then by the chassis part number, then by a
	 * fixed name.
	 */
	static String systemBoardName(List<FruRecord> records) {
		String name = firstName(records, BoardInfo.class, BoardInfo::getBoardProductName);
		if (name == null) {
			name = firstName(records, ProductInfo.class, ProductInfo::getProductName);
		}
		if (name == null) {
			name = firstName(records, ChassisInfo.class, ChassisInfo::getChassisPartNumber);
		}
		return name == null ? SYSTEM_BOARD_NAME : name;
	}

	private static <T extends FruRecord> String firstName(List<FruRecord> records, Class<T> type,
			Function<T, String> getter) {
		for (FruRecord record : records) {
			if (type.isInstance(record)) {
				String name = getter.apply(type.cast(record));
				// Blank names are skipped so that the next record type gets a chance; the name is
				// returned untrimmed.
				if (name != null && !name.trim().isEmpty()) {
					return name;
				}
			}
		}
		return null;
	}

	/**
	 * Reads the FRU inventory area of the located device, shrinking the read size when the controller
	 * rejects it, and records in the problems why the inventory is incomplete or could not be decoded.
	 */
	private List<FruRecord> inventory(FruDeviceLocatorRecord locator, List<String> problems) {
		int deviceId = locator.getDeviceId();
		int lun = locator.getAccessLun();
		boolean bridged = isBridged(locator);
		// Channel from bit 10, 8-bit address in bits 2-9, LUN in bits 0-1; channel 7, address 82h,
		// LUN 0 gives 7168 + 520 = 7688.
		int controller = (bridged ? locator.getManagementChannelNumber() : 0) << 10
				| address(locator) << 2 | lun;
		String where = bridged ? " from " + describe(locator) : "";
		// Only bridged controllers can be marked silent; reads from the BMC itself are always
		// tried.
		if (bridged && silentControllers.contains(controller)) {
			problems.add("Cannot read FRU " + deviceId + where + ": No reply through the BMC");
			return Collections.emptyList();
		}
		List<ReadFruDataResponseData> chunks = new ArrayList<>();
		int offset = 0;
		GetFruInventoryAreaInfoResponseData area = null;
		try {
			area = send(locator, new GetFruInventoryAreaInfo(deviceId, lun));
			int size = area.getFruInventoryAreaSize();
			BaseUnit unit = area.getFruUnit();
			// Starts at 255 bytes, or at the size this controller accepted before.
			int readSize = readSizes.getOrDefault(controller, MAX_READ_SIZE);
			if (unit == BaseUnit.Words) {
				// A read counts words, so it never moves an odd number of bytes.
				readSize &= ~1;
			}
			while (offset < size) {
				// The last read asks only for the bytes that remain.
				int length = Math.min(readSize, size - offset);
				ReadFruDataResponseData read;
				try {
					read = send(locator, new ReadFruData(deviceId, unit, offset, length, lun));
				} catch (IpmiCompletionCodeException error) {
					// Once a rejected length is 16 bytes or less, the error is rethrown instead of
					// shrinking again.
					if (length > MIN_READ_SIZE && isTooLong(error.rawCompletionCode())) {
						// Halves down to a power of two below the rejected length: 255 gives 128,
						// 128 gives 64, 17 gives 16; the retry repeats the same offset.
						readSize = Math.max(MIN_READ_SIZE, Integer.highestOneBit(length - 1));
						// Kept so later reads from this controller start at the smaller size.
						readSizes.put(controller, readSize);
						continue;
					}
					throw error;
				}
				int returnedLength = read.getFruData().length;
				// A reply with no bytes would never advance the offset, so the loop stops here.
				if (returnedLength == 0) {
					problems.add(prefix(deviceId, offset) + where + ": No data returned");
					break;
				}
				chunks.add(read);
				// Advances by the bytes actually returned, which may be fewer than asked.
				offset += returnedLength;
			}
		} catch (IpmiTimeoutException error) {
			// Timeouts on the BMC itself or on a lost exchange end the whole read; otherwise the
			// chunks read so far are still decoded.
			if (!bridged || exchange.isLost()) {
				throw error;
			}
			// No area info means the controller never answered at all.
			if (area == null) {
				// A controller that did not answer at all is not asked again.
				silentControllers.add(controller);
			}
			problems.add(prefix(deviceId, offset) + where + ": No reply through the BMC");
		} catch (IpmiConnectionException error) {
			throw error;
		} catch (IpmiClientException error) {
			String reason = error.getMessage();
			// Through Send Message an unknown code may be one that is specific to bridging, so the
			// Send Message table is tried for a description.
			if (bridged && error instanceof IpmiCompletionCodeException
					&& ((IpmiCompletionCodeException) error).completionCode() == CompletionCode.Unknown) {
				int code = ((IpmiCompletionCodeException) error).rawCompletionCode();
				String meaning = SendMessage.describeCompletionCode(code);
				if (meaning != null) {
					reason = IPMIException.describe(meaning, code);
				}
			}
			problems.add(prefix(deviceId, offset) + where + ": " + reason);
		}
		if (chunks.isEmpty()) {
			return Collections.emptyList();
		}
		try {
			// Partial chunks are decoded too; decoding reports its own problems into the same
			// list.
			return ReadFruData.decodeFruData(chunks, problems);
		} catch (RuntimeException error) {
			problems.add("Cannot decode FRU " + deviceId + where + ": " + error.getMessage());
			return Collections.emptyList();
		}
	}

	private static boolean isTooLong(int completionCode) {
		// The completion codes from C7h to CAh mean that the requested size does not fit.
		return completionCode >= REQUEST_DATA_LENGTH_INVALID && completionCode <= CANNOT_RETURN_REQUESTED_BYTES;
	}

	private static String prefix(int deviceId, int bytesRead) {
		// Offset 0 means nothing was read; any other offset means the FRU is truncated there.
		return bytesRead == 0 ? "Cannot read FRU " + deviceId
				: "FRU " + deviceId + " is truncated at offset " + bytesRead;
	}
}
