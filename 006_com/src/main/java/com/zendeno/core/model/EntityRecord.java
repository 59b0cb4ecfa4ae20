package com.zendeno.core.model;

import com.zendeno.agent.serial.DataReader;
import com.zendeno.agent.serial.DataWriter;

import java.io.IOException;

/**
 * Represents an object id in a heap dump. This class can be serialized as part
 * of a heap dump.
 */
public class EntityRecord {
    /**
     * The object ID.
     */
    protected Long id;

    public EntityRecord() {
    }

    public EntityRecord(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    public void setId(long id) {
        // Autoboxed; the getter can still return null for an unset ID.
        this.id = id;
    }

    public void readFields(DataReader dis, int version) throws IOException {
        id = dis.readId();
    }

    public void writeFields(DataWriter dos, int version) throws IOException {
        // A missing ID is written as -1, so it reads back as -1, not null.
        dos.writeId(id == null ? -1L : id.longValue());
    }

}
