package org.brilevio.ipmi.client;

import org.brilevio.ipmi.core.coding.commands.IpmiCommandCoder;
import org.brilevio.ipmi.core.coding.commands.ResponseData;

/**
 * The shape of a payload exchange with a BMC.
 */
interface Exchange {

	/**
	 * Sends one command and returns its decoded response.
	 *
	 * @param command declared command to execute
	 * @param <R>     expected response type for the declared command
	 *
	 * @return decoded response
	 */
	<R extends ResponseData> R send(IpmiCommandCoder<R> command);

	/** @return <code>true</code> when the exchange has been lost */
	boolean isLost();
}
