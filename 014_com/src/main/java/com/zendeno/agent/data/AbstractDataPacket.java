package com.zendeno.agent.data;

import com.zendeno.agent.io.DataReader;

import java.io.DataOutput;
import java.io.IOException;

/**
 * A packet of entries that the frontend sends to the agent: written entry by entry, and read
 * back in the protocol version of the sender.
 */
public abstract class AbstractDataPacket {

    protected abstract void writeEntries(DataOutput out) throws IOException;

    public abstract void readFrom(DataReader in, int version) throws IOException;
}
