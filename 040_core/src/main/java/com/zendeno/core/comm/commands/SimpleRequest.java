package com.zendeno.core.comm.commands;

import com.zendeno.agent.util.CommandReader;
import com.zendeno.core.comm.CommandArgs;
import com.zendeno.core.comm.CommandWriter;

import java.io.IOException;

/**
 * A request that starts with one flag; subclasses write their own fields after it. Requests are
 * only sent, so reading one throws.
 */
public class SimpleRequest implements CommandArgs {
    private boolean flag;

    public SimpleRequest(boolean flag) {
        this.flag = flag;
    }

    public void read(CommandReader reader) throws IOException {
        throw new UnsupportedOperationException();
    }

    public void write(CommandWriter writer) throws IOException {
        writer.writeBoolean(flag);
    }
}
