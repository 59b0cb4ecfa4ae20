package com.zendeno.core.comm.messages;

import com.zendeno.agent.util.CommandReader;
import com.zendeno.core.comm.CommandWriter;
import com.zendeno.core.comm.Request;

import java.io.IOException;

/**
 * Base for requests that start with an int code; subclasses write their fields after it.
 */
public abstract class CodedRequest implements Request {

    private int id;

    public CodedRequest(int id) {
        this.id = id;
    }

    public void readFrom(CommandReader in) throws IOException {
        throw new UnsupportedOperationException();
    }

    public void writeTo(CommandWriter out) throws IOException {
        out.writeInt(this.id);
    }
}
