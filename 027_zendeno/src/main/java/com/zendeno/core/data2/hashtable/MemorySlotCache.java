package com.zendeno.core.data2.hashtable;

import it.unimi.dsi.fastutil.ints.Int2LongOpenHashMap;

/**
 * A slot cache held in memory; few slots need it, so a hash map is enough.
 */
public class MemorySlotCache implements SlotCache {

    private final Int2LongOpenHashMap values = new Int2LongOpenHashMap();

    public long lookup(int slotIndex) {
        return values.get(slotIndex);
    }

    public void store(int slotIndex, long value) {
        values.put(slotIndex, value);
    }
}
