package com.zendeno.core.comm.messages;

import com.zendeno.agent.util.CommandReader;
import com.zendeno.core.comm.CommandWriter;
import com.zendeno.core.comm.Request;

import java.io.IOException;

/**
 * Sends an int range, start then end; subclasses write their own fields after it.
 */
public class IntPairRequest implements Request {
    private int start;
    private int end;

    public IntPairRequest(int start, int end) {
        this.start = start;
        this.end = end;
    }

    public void readFrom(CommandReader in) throws IOException {
        throw new UnsupportedOperationException();
    }

    public void writeTo(CommandWriter out) throws IOException {
        out.writeInt(start);
        out.writeInt(end);
    }
}
