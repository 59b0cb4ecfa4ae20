package com.zendeno.agent.serial;

import java.io.IOException;

/**
 * A message of the agent protocol that reads and writes itself; version is the protocol version
 * of the stream.
 */
public interface Message {

    void read(DataReader in, int version) throws IOException;

    void write(DataWriter out, int version) throws IOException;
}
