package com.zendeno.core.snapshot.objects;

import com.zendeno.core.heap2.HeapItemType;
import com.zendeno.core.model.HeapRecord;

/**
 * An object of a heap dump: its id, its size in bytes, its kind and its class record. For a
 * class object the record is that of the class it represents.
 */
public interface ObjectEntry {

    int getId();

    long getSize();

    HeapItemType getKind();

    HeapRecord getHeapRecord();
}
