/*
 * For Words, ReadFruData divides its byte offset and count by 2.
 */
package org.brilevio.ipmi.core.coding.commands.fru;

/**
 * How a FRU device is accessed, as Get FRU Inventory Area Info tells: the offsets and counts of
 * Read FRU Data are in bytes or in 2-byte words.
 */
public enum BaseUnit {
    Bytes,
    Words;
}
