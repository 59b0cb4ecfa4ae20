package com.zendeno.core.data;

/**
 * Storage of long values that holds resources (files, mappings) until it is closed.
 */
public interface LongStore {

    void close();
}
