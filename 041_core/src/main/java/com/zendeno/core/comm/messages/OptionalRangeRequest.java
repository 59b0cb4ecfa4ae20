/*
 * Sends an enabled flag and, only when that flag is set, a start int and an end int.
 */
package com.zendeno.core.comm.messages;

import com.zendeno.core.comm.Request;
import com.zendeno.agent.util.CommandReader;
import com.zendeno.core.comm.CommandWriter;

import java.io.IOException;

public class OptionalRangeRequest implements Request {

    private boolean enabled;
    private int start;
    private int end;

    public OptionalRangeRequest(boolean enabled, int start, int end) {
        this.enabled = enabled;
        this.start = start;
        this.end = end;
    }

    public void readFrom(CommandReader in) throws IOException {
        throw new UnsupportedOperationException();
    }

    public void writeTo(CommandWriter out) throws IOException {
        out.writeBoolean(this.enabled);
        // When the flag is off only one boolean goes out, so the reader must check the flag before
        // it reads the two ints.
        if (this.enabled) {
            out.writeInt(this.start);
            out.writeInt(this.end);
        }
    }

}
