package com.zendeno.core.comm;

import java.io.IOException;

/**
 * An object exchanged with the agent: read from the agent's stream, or sent to it.
 */
public interface CommObject {

    void readFrom(CommInputStream in) throws IOException;

    void send(CommOutputStream out) throws IOException;
}
