package org.brilevio.ipmi.core.coding.commands.chassis;

import org.brilevio.ipmi.core.coding.commands.ResponseData;

/**
 * ChassisIdentifyResponseData class represents data part of Chassis Identify response
 *
 */
public class ChassisIdentifyResponseData implements ResponseData {

	/**
	 * Create an instance of ChassisIdentifyResponseData
	 */
	public ChassisIdentifyResponseData() {
		
	}
	
}
