package com.zendeno.core.data;

import com.zendeno.core.data.util.EntryCursor;

/**
 * An append-only sequence of int or long entries that can be walked with a cursor.
 */
public interface EntryStore {

    /**
     * Adds the value at the end.
     */
    boolean append(long value);

    /**
     * Walks the entries from the first; the cursor may remove the entry it returned last.
     */
    EntryCursor iterator();

    int size();
}
