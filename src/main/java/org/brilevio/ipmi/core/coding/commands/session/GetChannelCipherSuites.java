/*
 * Builds one Get Channel Cipher Suites request for a single slice of the channel's cipher suite
 * records, and decodes the collected slices into CipherSuite objects. Record data from successive
 * list indexes is meant to be joined, up to the first reply shorter than MAX_RECORD_DATA, and then
 * scanned by decodeCipherSuites. The request keeps no state beyond its list index.
 */
package org.brilevio.ipmi.core.coding.commands.session;

import java.util.ArrayList;
import java.util.List;

import org.brilevio.ipmi.core.coding.commands.IpmiCommandCoder;
import org.brilevio.ipmi.core.coding.payload.IpmiPayload;
import org.brilevio.ipmi.core.coding.payload.lan.IPMIException;
import org.brilevio.ipmi.core.coding.payload.lan.IpmiLanRequest;
import org.brilevio.ipmi.core.coding.payload.lan.NetworkFunction;
import org.brilevio.ipmi.core.coding.protocol.IpmiMessage;
import org.brilevio.ipmi.core.coding.security.CipherSuite;
import org.brilevio.ipmi.core.common.TypeConverter;

/**
 * Get Channel Cipher Suites (App 54h) for IPMI payloads on the current channel, listed by suite.
 * Each reply carries up to 16 bytes of the record list at the given index; a shorter one is the
 * last.
 */
public class GetChannelCipherSuites extends IpmiCommandCoder<GetChannelCipherSuitesResponseData> {

    /**
     * The most record data that one reply carries.
     */
    public static final int MAX_RECORD_DATA = 16;

    private static final int CURRENT_CHANNEL = 0x0e;
    /**
     * Bit 7 of the third request byte asks for the list by cipher suite.
     */
    private static final int LIST_BY_SUITE = 0x80;
    /**
     * Tag bytes that start a standard record (C0h) or an OEM record (C1h).
     */
    private static final int STANDARD_RECORD = 0xc0;
    private static final int OEM_RECORD = 0xc1;

    private final int listIndex;

    public GetChannelCipherSuites(int listIndex) {
        this.listIndex = listIndex;
    }

    @Override
    public byte getCommandCode() {
        return 0x54;
    }

    @Override
    public NetworkFunction getNetworkFunction() {
        return NetworkFunction.ApplicationRequest;
    }

    @Override
    protected IpmiPayload preparePayload(int sequenceNumber) {
        // The data is channel 0Eh, payload type 0, then 80h ORed with the index; index 2 gives
        // 82h.
        return new IpmiLanRequest(getNetworkFunction(), getCommandCode(),
                new byte[] { CURRENT_CHANNEL, 0, TypeConverter.intToByte(LIST_BY_SUITE | listIndex) },
                TypeConverter.intToByte(sequenceNumber));
    }

    @Override
    public GetChannelCipherSuitesResponseData getResponseData(IpmiMessage message) throws IPMIException {
        return new GetChannelCipherSuitesResponseData(validateResponse(message));
    }

    /**
     * @param records the joined record data of all the replies
     * @return the standard suites of the records (C0h, ID, algorithms); OEM records (C1h, ID,
     *         IANA number, algorithms) and unknown IDs are skipped
     */
    public static List<CipherSuite> decodeCipherSuites(byte[] records) {
        final List<CipherSuite> suites = new ArrayList<>();
        // Stopping before the last byte keeps records[i + 1] in range; a lone tag in the final
        // byte is never read, and an empty array yields an empty list.
        for (int i = 0; i + 1 < records.length; i++) {
            final int tag = TypeConverter.byteToInt(records[i]);
            // Bytes that are neither tag are algorithm bytes and are passed one at a time.
            // Example: C0h 03h 01h 41h 81h adds suite 3, moves from index 0 to 2 and walks past
            // the three algorithm bytes. A C1h tag is followed by an ID and three IANA bytes, so
            // it moves four.
            if (tag == STANDARD_RECORD || tag == OEM_RECORD) {
                final int id = TypeConverter.byteToInt(records[i + 1]);
                // OEM records and standard IDs of 20 or more add nothing but are still jumped
                // past.
                if (tag == STANDARD_RECORD && id < 20) {
                    suites.add(CipherSuite.forId(id));
                }
                // The algorithm bytes never start with 11b, but the ID and IANA bytes may.
                i += tag == STANDARD_RECORD ? 1 : 4;
            }
        }
        return suites;
    }
}
