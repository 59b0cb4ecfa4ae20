/*
 * Declares a handler bound to a file and a HeapDumpSetData channel: callers can test canOpen
 * before openReader for a command, write results, query status and existence, and call finish when
 * done.
 */
package com.zendeno.core.heap;

import com.zendeno.core.comm.CommandType;
import com.zendeno.core.comm.ResponseVisitor;
import com.zendeno.core.comm.response.CommResult;
import com.zendeno.core.comm.response.HeapDumpSetData;
import com.zendeno.core.comm.response.ProbeEventResult;

import java.io.File;
import java.io.IOException;

/**
 * Base interface for event handlers.
 */
public interface ReadOnlyEventHandler {
    int NONE = -1;

    int getStatus();

    ProbeEventResult openReader(CommandType command, ResponseVisitor responseVisitor) throws IOException;

    boolean canOpen(CommandType command, ResponseVisitor responseVisitor);

    void writeMessage(CommResult result) throws IOException;

    HeapDumpSetData getChannel();

    File getFile();

    boolean exists();

    void finish() throws IOException;
}
