package com.zendeno.agent.io;

import java.io.IOException;

/**
 * Base of the messages written to and read from the agent's data format; the int is the format
 * version. It has no data of its own, so subclasses write their fields after calling writeTo.
 */
public abstract class AbstractProfileSerializable {

    public abstract void readFrom(DataReader in, int index) throws IOException;

    public void writeTo(AgentDataOutput out, int index) throws IOException {
    }
}
