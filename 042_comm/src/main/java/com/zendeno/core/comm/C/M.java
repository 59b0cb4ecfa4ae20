package com.zendeno.core.comm.C;

import com.zendeno.agent.util.CommandReader;
import com.zendeno.core.comm.CommandArgs;
import com.zendeno.core.comm.CommandWriter;

import java.io.IOException;

/**
 * One id with its flag inside an entry batch: the id goes out first, then the flag. Only sent,
 * never read.
 */
public class M implements CommandArgs {
    private final long id;
    private final boolean flag;

    public M(long id, boolean flag) {
        this.id = id;
        this.flag = flag;
    }

    public void read(CommandReader dataInput) throws IOException {
        throw new UnsupportedOperationException();
    }

    public void write(CommandWriter dataOutput) throws IOException {
        dataOutput.writeId(id);
        dataOutput.writeBoolean(flag);
    }
}
