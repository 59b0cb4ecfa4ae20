/*
 * Pairs an id with a short line number. read and write handle the id first and then the line as a
 * short, and equals and hashCode combine both, so instances can act as map keys once their id is
 * set.
 */
package com.zendeno.core.model;

import com.zendeno.agent.util.ProfilerDataInput;
import com.zendeno.core.comm.CommMessage;
import com.zendeno.core.comm.ResponseVisitor;

import java.io.IOException;

public class MethodLocation implements ResponseVisitor {
    private Long id;
    private short lineNumber;

    public MethodLocation() {
    }

    /**
     * Rejects a null id at once, because equals and hashCode dereference it on every instance
     * built this way.
     */
    public MethodLocation(Long id, short lineNumber) {
        if (id == null)
            throw new IllegalArgumentException("id must not be null");
        this.id = id;
        this.lineNumber = lineNumber;
    }

    public Long getId() {
        return id;
    }

    public short getLineNumber() {
        return lineNumber;
    }

    @Override
    public void read(ProfilerDataInput in) throws IOException {
        id = in.readId();
        lineNumber = in.readShort();
    }

    @Override
    public void write(CommMessage out) throws IOException {
        out.writeId(id);
        out.writeShort(lineNumber);
    }
    
    @Override
    public String toString() {
        // Renders as "id, line", for example "42, 17".
        return id + ", " + lineNumber;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MethodLocation that = (MethodLocation) o;

        if (lineNumber != that.lineNumber) return false;
        // Instances made with the no-arg constructor have a null id until read runs, so they
        // must not be compared or hashed before then.
        if (!id.equals(that.id)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = id.hashCode();
        result = 31 * result + lineNumber;
        return result;
    }
}
