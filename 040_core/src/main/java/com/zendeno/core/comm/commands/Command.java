package com.zendeno.core.comm.commands;

import com.zendeno.agent.util.CommandReader;
import com.zendeno.core.comm.CommandArgs;
import com.zendeno.core.comm.CommandWriter;

import java.io.IOException;

/**
 * A command sent to the agent: its parameters are written by {@link #writeParameters}, its body is
 * read back by {@link #readBody}.
 */
public abstract class Command implements CommandArgs {

    public void read(CommandReader reader) throws IOException {
        readBody(reader);
    }

    /**
     * Commands that are only ever sent have no body to read.
     */
    public void readBody(CommandReader reader) throws IOException {
        throw new UnsupportedOperationException();
    }

    public void write(CommandWriter writer) throws IOException {
        writeParameters(writer);
    }

    protected abstract void writeParameters(CommandWriter writer) throws IOException;
}
