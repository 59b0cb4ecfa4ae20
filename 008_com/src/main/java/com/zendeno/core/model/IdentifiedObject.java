/*
 * Holds a nullable Long id. read fills it from the input's id encoding and write sends it with the
 * message's id encoding, so the two encodings must stay in step.
 */
package com.zendeno.core.model;

import com.zendeno.agent.util.ProfilerDataInput;
import com.zendeno.core.comm.CommMessage;
import com.zendeno.core.comm.ResponseVisitor;

import java.io.IOException;

public class IdentifiedObject implements ResponseVisitor {
    protected Long id;

    public IdentifiedObject() {
    }

    public IdentifiedObject(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    /**
     * Takes a primitive, so this setter can never put null back into the id.
     */
    public void setId(long id) {
        this.id = id;
    }

    @Override
    public void read(ProfilerDataInput in) throws IOException {
        id = in.readId();
    }

    @Override
    public void write(CommMessage out) throws IOException {
        out.writeId(id);
    }
}
