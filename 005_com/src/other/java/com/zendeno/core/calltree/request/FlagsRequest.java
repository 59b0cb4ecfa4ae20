/*
 * Fills the body of a BufferedPayload. The text and the two flags are written in constructor
 * order, ahead of the length-prefixed flag array.
 */
package com.zendeno.core.calltree.request;

import com.zendeno.agent.comm.DataCursor;

import java.io.IOException;

/**
 * Writes a text, two flags and an optional array of further flags.
 */
public class FlagsRequest extends BufferedPayload {
    private String text;
    private boolean first;
    private boolean second;
    private final boolean[] flags;

    public FlagsRequest(String text, boolean first, boolean second, boolean[] flags) {
        this.text = text;
        this.first = first;
        this.second = second;
        this.flags = flags;
    }

    @Override
    protected void writeBody(DataCursor dataCursor) throws IOException {
        dataCursor.writeUTF(text);
        dataCursor.writeBoolean(first);
        dataCursor.writeBoolean(second);
        // A null array writes a length of 0, the same as an empty array. Otherwise the length goes
        // out as a short and each flag as a boolean, so {true, false} writes 2, true, false.
        if (flags == null) {
            dataCursor.writeShort(0);
        } else {
            dataCursor.writeShort(flags.length);
            for (boolean flag : flags) {
                dataCursor.writeBoolean(flag);
            }
        }
    }
}
