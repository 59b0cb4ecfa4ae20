package com.zendeno.core.comm.messages;

import com.zendeno.core.comm.Request;
import com.zendeno.agent.util.CommandReader;
import com.zendeno.core.comm.CommandWriter;

import java.io.IOException;

/**
 * Base for one-flag requests; subclasses that add fields write them after this boolean.
 */
public class BooleanRequest implements Request {

    private boolean value;

    public BooleanRequest(boolean value) {
        this.value = value;
    }

    public void readFrom(CommandReader in) throws IOException {
        throw new UnsupportedOperationException();
    }

    public void writeTo(CommandWriter out) throws IOException {
        out.writeBoolean(this.value);
    }

}
