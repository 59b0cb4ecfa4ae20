package com.zendeno.core.model;

import com.zendeno.agent.serial.DataReader;
import com.zendeno.agent.serial.DataWriter;
import com.zendeno.agent.serial.Message;

import java.io.IOException;

/**
 * Represents an object id in a heap dump. This class can be serialized as part
 * of a heap dump.
 */
public class HeapItemRef implements Message {
    /**
     * The object ID.
     */
    protected Long id;

    public HeapItemRef() {
    }

    public HeapItemRef(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    public void setId(long id) {
        // Autoboxed; the getter can still return null for an unset ID.
        this.id = id;
    }

    @Override
    public void readFrom(DataReader dis, int version) throws IOException {
        id = dis.readId();
    }

    @Override
    public void writeTo(DataWriter dos, int version) throws IOException {
        // A missing ID is written as -1, so it reads back as -1, not null.
        dos.writeId(id == null ? -1L : id.longValue());
    }

}
