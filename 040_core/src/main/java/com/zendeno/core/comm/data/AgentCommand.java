package com.zendeno.core.comm.data;

import com.zendeno.agent.util.CommandReader;

import java.io.IOException;

/**
 * Base of the data that the agent sends back for a command. Subclasses read their own fields after
 * calling {@code super.read}.
 */
public abstract class AgentCommand {

    public void read(CommandReader in) throws IOException {
    }
}
