/*
 * Adds one boolean, written after the start and end pair that IntPairRequest handles.
 */
package com.zendeno.core.comm.messages;

import com.zendeno.core.comm.CommandWriter;

import java.io.IOException;

public class IntPairFlagRequest extends IntPairRequest {

    private boolean flag;

    public IntPairFlagRequest(int start, int end, boolean flag) {
        super(start, end);
        this.flag = flag;
    }

    @Override
    public void writeTo(CommandWriter out) throws IOException {
        super.writeTo(out);
        out.writeBoolean(flag);
    }

}
