package com.zendeno.agent.io;

import java.io.IOException;

/**
 * A value that is written to and read from the agent's data format; the int is the format version.
 */
public interface AgentSerializable {

    void read(AgentDataInput in, int version) throws IOException;

    void write(AgentDataOutput out, int version) throws IOException;
}
