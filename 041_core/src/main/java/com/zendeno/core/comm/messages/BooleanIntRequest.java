/*
 * Adds a second flag and an int count to BooleanRequest's single boolean, and writes them in that
 * order after the base boolean.
 */
package com.zendeno.core.comm.messages;

import com.zendeno.core.comm.CommandWriter;

import java.io.IOException;

public class BooleanIntRequest extends BooleanRequest {

    private boolean flag;
    private int count;

    public BooleanIntRequest(boolean enabled, boolean flag, int count) {
        super(enabled);
        this.flag = flag;
        this.count = count;
    }

    @Override
    public void writeTo(CommandWriter out) throws IOException {
        super.writeTo(out);
        out.writeBoolean(this.flag);
        out.writeInt(this.count);
    }

}
