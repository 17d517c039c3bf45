package org.brilevio.ipmi.core.coding.commands.fru.record;

/**
 * A record of the multi-record area.
 */
public abstract class MultiRecordInfo extends FruRecord {
}
