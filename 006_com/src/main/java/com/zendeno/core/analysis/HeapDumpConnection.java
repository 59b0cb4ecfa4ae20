/*
 * Describes the connection through which heap dump requests are served: a request type and message
 * can be tested with supports and opened with openStream, and profiling data is written back with
 * writeMessage.
 */
package com.zendeno.core.analysis;

import com.zendeno.agent.serial.Message;
import com.zendeno.core.comm.EvalRequestType;
import com.zendeno.core.comm.response.HeapDumpSetData;
import com.zendeno.core.comm.response.ProfilingData;
import com.zendeno.core.comm.response.ResponseResult;

import java.io.File;
import java.io.IOException;

public interface HeapDumpConnection {

    /**
     * Shared sentinel meaning a lookup found nothing.
     */
    public final static int NOT_FOUND = -1;

    int getVersion();

    ResponseResult openStream(EvalRequestType msgid, Message msg) throws IOException;

    boolean supports(EvalRequestType msgid, Message msg);

    void writeMessage(ProfilingData msg) throws IOException;

    HeapDumpSetData getSettings();

    File getDumpFile();

    void close() throws IOException;

}
