/*
 * Pairs an object id with a short type code and moves the pair over the command protocol, reading
 * and writing the id first and then the type code. Equality and hashing cover both parts, so
 * instances can serve as map keys.
 */
package com.zendeno.core.heap;

import com.zendeno.agent.util.CommandReader;
import com.zendeno.core.comm.CommandArgs;
import com.zendeno.core.comm.CommandWriter;

import java.io.IOException;

import net.sf.retrotranslator.runtime.java.lang._Long;

/**
 * Identifies an object by its id and a type code.
 */
public class ObjectRef implements CommandArgs {

    private Long objectId;
    private short typeCode;

    /**
     * Leaves the id null until read fills it; equals and hashCode need the id to be set first.
     */
    public ObjectRef() {
    }

    public ObjectRef(Long objectId, short typeCode) {
        if (objectId == null) {
            throw new IllegalArgumentException("id must not be null");
        }
        this.objectId = objectId;
        this.typeCode = typeCode;
    }

    public Long getObjectId() {
        return objectId;
    }

    public short getTypeCode() {
        return typeCode;
    }

    public void read(CommandReader input) throws IOException {
        objectId = _Long.valueOf(input.readId());
        typeCode = input.readShort();
    }

    public void write(CommandWriter output) throws IOException {
        output.writeId(objectId);
        output.writeShort(typeCode);
    }

    public String toString() {
        return objectId + ", " + typeCode;
    }

    public boolean equals(Object o) {
        if (this == o) { return true; }
        if (o == null || getClass() != o.getClass()) { return false; }
        ObjectRef that = (ObjectRef) o;
        if (typeCode != that.typeCode) { return false; }
        if (!objectId.equals(that.objectId)) { return false; }

        return true;
    }

    public int hashCode() {
        int result = objectId.hashCode();
        // For id 7 and type code 2 the result is 31 * 7 + 2 = 219.
        result = 31 * result + typeCode;
        return result;
    }
}
