/*
 * Write-only request that carries an object id, a depth and two flags, with getters for each
 * field.
 */
package com.zendeno.core.comm.messages;

import com.zendeno.core.comm.Request;
import com.zendeno.agent.util.CommandReader;
import com.zendeno.core.comm.CommandWriter;

import java.io.IOException;

public class ObjectDepthRequest implements Request {

    private Long id;
    private int depth;
    private boolean withGc;
    private boolean withRefs;

    public ObjectDepthRequest(Long id, int depth, boolean withGc, boolean withRefs) {
        this.id = id;
        this.depth = depth;
        this.withGc = withGc;
        this.withRefs = withRefs;
    }

    public void readFrom(CommandReader in) throws IOException {
        throw new UnsupportedOperationException();
    }

    public void writeTo(CommandWriter out) throws IOException {
        // id is a boxed Long passed to writeLongValue, so how null is handled depends on
        // CommandWriter.
        out.writeLongValue(this.id);
        // The receiver reads the fields in this order: id, then depth, withGc and withRefs.
        out.writeInt(this.depth);
        out.writeBoolean(this.withGc);
        out.writeBoolean(this.withRefs);
    }

    public Long getId() {
        return id;
    }

    public int getDepth() {
        return depth;
    }

    public boolean isWithGc() {
        return withGc;
    }

    public boolean isWithRefs() {
        return withRefs;
    }

}
