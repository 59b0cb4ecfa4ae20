package com.zendeno.core.comm;

import com.zendeno.agent.util.CommandReader;

import java.io.IOException;

/**
 * The parameters of a request sent to the agent: written with {@link #writeTo}, read back in the
 * same order with {@link #readFrom}. A request that is only ever sent may throw from readFrom.
 */
public interface Request {

    void readFrom(CommandReader in) throws IOException;

    void writeTo(CommandWriter out) throws IOException;
}
