package com.zendeno.agent.io;

import java.io.IOException;

/**
 * A value that reads itself from the agent's data and writes itself back, in the format of the given
 * version. The same calls stand under several names (readFrom, readData and read; writeTo and
 * write): each leads on to the next, and a value overrides the names it uses.
 */
public interface ObjectReadable {

    default void readFrom(AgentEvent in, int version) throws IOException {
        readData(in, version);
    }

    default void readData(AgentEvent in, int version) throws IOException {
        read(in, version);
    }

    default void read(AgentEvent in, int version) throws IOException {
    }

    /**
     * Reads the value from a cursor over data already held; values read from the agent's messages
     * (AgentEvent) do not support this.
     */
    default void readFrom(DataCursor in, int version) throws IOException {
        throw new UnsupportedOperationException();
    }

    default void writeTo(DataCursor out, int version) throws IOException {
        write(out, version);
    }

    default void write(DataCursor out, int version) throws IOException {
    }
}
