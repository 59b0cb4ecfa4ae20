package com.zendeno.core.data2;

import com.zendeno.core.comm.CommandType;
import com.zendeno.core.comm.Streamable;
import com.zendeno.core.comm.reply.Response;

import java.io.File;
import java.io.IOException;

/**
 * What the agent communication hands commands to when a heap dump is open: it says which
 * commands it answers itself, answers them, sees the agent's replies and is released at the end.
 */
public interface CommandSession
{
    boolean acceptsRequest(CommandType type, Streamable payload);

    Response handleRequest(CommandType request, Streamable payload) throws IOException;

    void applyMarkFilter(Response reply) throws IOException;

    /**
     * The dump file the session reads.
     */
    File getFile();

    /**
     * Whether the session is open: true until it is disposed.
     */
    boolean isSessionRunning();

    /**
     * Size in bytes of the object ids in the dump.
     */
    int getIdSize();

    void dispose();
}
