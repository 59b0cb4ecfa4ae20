package com.zendeno.core.engine.records.refs;

import com.zendeno.core.heapdump.writer.refs.RefTable;

/**
 * Reference table with 4-byte entries holding values up to 0xFFFFFFFF as unsigned ints. Values in
 * that range never overflow, so the entries need not grow with the index (as offsets into a
 * separate primitive data segment do not).
 */
public class IntRefTable extends RefTable {

    private static final long MAX_VALUE = 0xFFFFFFFFL;

    /**
     * @param capacity the number of items the table serves; the entries live in the record files
     */
    public IntRefTable(int capacity) {
        super(false);
    }

    public static boolean canHandle(long value) {
        return value <= MAX_VALUE;
    }
}
