package com.zendeno.core.model;

/**
 * A record of a heap dump as the dump's reader hands it out: its id and the class record it
 * belongs to.
 */
public interface RecordReader {

    long getId();

    HeapRecord getHeapRecord();
}
