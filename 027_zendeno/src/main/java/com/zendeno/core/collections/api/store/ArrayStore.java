package com.zendeno.core.collections.api.store;

/**
 * A list of int values, appended at the end and read by index.
 */
public interface ArrayStore {
    void add(int value);

    int get(int index);

    int size();
}
