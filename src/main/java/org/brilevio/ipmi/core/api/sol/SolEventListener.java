package org.brilevio.ipmi.core.api.sol;

import java.util.Set;

import org.brilevio.ipmi.core.coding.payload.sol.SolOperation;
import org.brilevio.ipmi.core.coding.payload.sol.SolStatus;

/**
 * Hears the states the BMC reports in its SOL packets. It is called on the receive thread.
 */
public interface SolEventListener {

    /**
     * Called for a packet of the BMC that carries characters or states.
     */
    void processRequestEvent(Set<SolStatus> statuses);

    /**
     * Called for the BMC's acknowledgement of a packet of the console.
     *
     * @param correspondingRequestData the characters of the acknowledged packet
     * @param correspondingRequestOperations the operations of the acknowledged packet
     */
    void processResponseEvent(Set<SolStatus> statuses, byte[] correspondingRequestData,
            Set<SolOperation> correspondingRequestOperations);
}
