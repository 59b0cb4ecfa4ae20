/*
 * Extends SimpleRequest with one more boolean and an int count, written in that order after the
 * fields SimpleRequest's write sends. The first constructor boolean is passed up to SimpleRequest.
 */
package com.zendeno.core.comm.commands;

import com.zendeno.core.comm.CommandWriter;

import java.io.IOException;

public class FlagRequest extends SimpleRequest {

    private boolean flag;
    private int count;

    public FlagRequest(boolean b, boolean b2, int count) {
        super(b);
        this.flag = b2;
        this.count = count;
    }

    @Override
    public void write(CommandWriter writer) throws IOException {
        super.write(writer);
        writer.writeBoolean(flag);
        writer.writeInt(count);
    }
}
