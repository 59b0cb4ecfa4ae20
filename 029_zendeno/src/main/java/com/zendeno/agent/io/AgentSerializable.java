package com.zendeno.agent.io;

import java.io.IOException;

/**
 * A value that is written to and read from the agent's data format; the int is the format version.
 * An implementation overrides either {@code read}/{@code write} or {@code readFrom}/{@code writeTo}:
 * each pair calls the other, so both names reach the same code.
 */
public interface AgentSerializable {

    default void read(AgentDataInput in, int version) throws IOException {
        readFrom(in, version);
    }

    default void write(AgentDataOutput out, int version) throws IOException {
        writeTo(out, version);
    }

    default void readFrom(AgentDataInput in, int version) throws IOException {
        read(in, version);
    }

    default void writeTo(AgentDataOutput out, int version) throws IOException {
        write(out, version);
    }
}
