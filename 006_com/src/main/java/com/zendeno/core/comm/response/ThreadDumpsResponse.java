package com.zendeno.core.comm.response;

import com.zendeno.agent.serial.DataReader;
import com.zendeno.core.engine.ReadContext;
import com.zendeno.core.model.ThreadStack;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Answer to THREAD_DUMP: after the base fields, a count and that many dumps, each read as a
 * ThreadStack (its id, then the traces of its threads). Ids and addresses are kept as the agent
 * sends them (the default read context).
 */
public class ThreadDumpsResponse extends ProfilingData {
    private List dumps = new ArrayList();

    public List getDumps() {
        return dumps;
    }

    @Override
    public void read(DataReader in, int version) throws IOException {
        super.read(in, version);
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            ThreadStack dump = new ThreadStack();
            dump.readFrom(in, ReadContext.DEFAULT, version);
            dumps.add(dump);
        }
    }

    @Override
    public boolean isCacheable() {
        return false;
    }

    @Override
    public boolean isBlocking() {
        return true;
    }
}
