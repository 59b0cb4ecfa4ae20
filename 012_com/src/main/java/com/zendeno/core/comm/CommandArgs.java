package com.zendeno.core.comm;

import com.zendeno.agent.util.CommandReader;

import java.io.IOException;

/**
 * Data sent with a command or back as its result: it writes itself to a {@link CommandWriter} and
 * reads itself back, in the same order, from a {@link CommandReader}.
 */
public interface CommandArgs {

    void read(CommandReader reader) throws IOException;

    void write(CommandWriter writer) throws IOException;
}
