package com.zendeno.core.data.util.longs;

/**
 * A growable list of int values addressed by index.
 */
public interface LongStorage {

    int get(int index);

    /**
     * Replaces the value at index and returns the earlier one.
     */
    int set(int index, int value);

    /**
     * Stores the value at index, growing the list when index lies at or past its end.
     */
    void put(int index, int value);

    /**
     * The index of the first entry holding the value, or -1.
     */
    long find(int value);

    int size();

    void clear();

    /**
     * Releases the room kept for growth.
     */
    void compact();
}
