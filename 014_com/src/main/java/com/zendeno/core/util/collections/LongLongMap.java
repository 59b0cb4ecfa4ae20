package com.zendeno.core.util.collections;

import it.unimi.dsi.fastutil.HashCommon;

/**
 * Open-addressing map from long keys to long values with linear probing; a missing key reads as 0.
 * In compact mode the values are kept as unsigned 4-byte ints (0 to 0xFFFFFFFF), which halves the
 * memory of the value table.
 */
public class LongLongMap {

    private final float loadFactor;
    private final boolean compact;
    private boolean growable;
    private long[] keys;
    private long[] values;
    private int[] compactValues;
    private int mask;
    private int maxFill;
    private int size;
    // key 0 marks a free slot, so its value is kept apart
    private boolean containsZeroKey;
    private long zeroKeyValue;

    /**
     * The table is sized for capacity entries at the load factor; it grows past that only if
     * setGrowable(true) was called.
     */
    public LongLongMap(int capacity, double loadFactor, boolean compact) {
        this.loadFactor = (float) loadFactor;
        this.compact = compact;
        allocate(HashCommon.arraySize(capacity, this.loadFactor));
    }

    public void setGrowable(boolean growable) {
        this.growable = growable;
    }

    private void allocate(int tableSize) {
        keys = new long[tableSize];
        if (compact) {
            compactValues = new int[tableSize];
        } else {
            values = new long[tableSize];
        }
        mask = tableSize - 1;
        maxFill = HashCommon.maxFill(tableSize, loadFactor);
    }

    private long valueAt(int pos) {
        return compact ? Integer.toUnsignedLong(compactValues[pos]) : values[pos];
    }

    private void setValueAt(int pos, long value) {
        if (compact) {
            compactValues[pos] = (int) value;
        } else {
            values[pos] = value;
        }
    }

    /**
     * Returns the previous value of the key, 0 if there was none.
     */
    public long put(long key, long value) {
        if (key == 0) {
            long previous = containsZeroKey ? zeroKeyValue : 0;
            if (!containsZeroKey) {
                containsZeroKey = true;
                size++;
            }
            zeroKeyValue = value;
            return previous;
        }
        int pos = (int) HashCommon.mix(key) & mask;
        while (keys[pos] != 0) {
            if (keys[pos] == key) {
                long previous = valueAt(pos);
                setValueAt(pos, value);
                return previous;
            }
            pos = (pos + 1) & mask;
        }
        keys[pos] = key;
        setValueAt(pos, value);
        if (++size >= maxFill) {
            if (!growable) {
                throw new IllegalStateException("map is full: " + size + " entries");
            }
            rehash(keys.length * 2);
        }
        return 0;
    }

    public long get(long key) {
        if (key == 0) {
            return containsZeroKey ? zeroKeyValue : 0;
        }
        int pos = (int) HashCommon.mix(key) & mask;
        while (keys[pos] != 0) {
            if (keys[pos] == key) {
                return valueAt(pos);
            }
            pos = (pos + 1) & mask;
        }
        return 0;
    }

    private void rehash(int tableSize) {
        long[] oldKeys = keys;
        long[] oldValues = values;
        int[] oldCompactValues = compactValues;
        allocate(tableSize);
        for (int i = 0; i < oldKeys.length; i++) {
            long key = oldKeys[i];
            if (key != 0) {
                int pos = (int) HashCommon.mix(key) & mask;
                while (keys[pos] != 0) {
                    pos = (pos + 1) & mask;
                }
                keys[pos] = key;
                setValueAt(pos, compact ? Integer.toUnsignedLong(oldCompactValues[i]) : oldValues[i]);
            }
        }
    }

    /**
     * Releases the tables; the map must not be used afterwards.
     */
    public void close() {
        keys = null;
        values = null;
        compactValues = null;
        size = 0;
        containsZeroKey = false;
    }
}
