package com.zendeno.core.data2.hashtable;

/**
 * Values of table slots that do not fit their column, kept by slot index.
 */
public interface SlotCache {

    /**
     * The value stored for the slot, 0 if none.
     */
    long lookup(int slotIndex);

    void store(int slotIndex, long value);
}
