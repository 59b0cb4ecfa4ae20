package com.zendeno.core.model;

/**
 * A heap object as read from a heap record: its id, the kind of heap item, its address, and the
 * record it was reached from.
 */
public class ObjectRecord {

    private long id;
    private HeapItemType type;
    private long address;
    private ObjectRecord source;

    public ObjectRecord(long id, HeapItemType type, long address, ObjectRecord source) {
        this.id = id;
        this.type = type;
        this.address = address;
        this.source = source;
    }

    public long getId() {
        return id;
    }

    public HeapItemType getType() {
        return type;
    }

    public long getAddress() {
        return address;
    }

    /**
     * The record this object was reached from.
     */
    public ObjectRecord getSource() {
        return source;
    }
}
