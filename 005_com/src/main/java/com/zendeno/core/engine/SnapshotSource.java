/*
 * Defines what a snapshot backend provides: version and status, turning a command and its input
 * into ProfilingData, a check for direct requests, a transformation of results, access to its
 * file, index and header, and closing.
 */
package com.zendeno.core.engine;

import com.zendeno.agent.io.ObjectReadable;
import com.zendeno.core.base.AllocationSettings;
import com.zendeno.core.base.CommandType;
import com.zendeno.core.comm.messages.SnapshotIndex;
import com.zendeno.core.snapshot.ProfilingData;

import java.io.File;
import java.io.IOException;

public interface SnapshotSource {
    public int UNSET = -1;

    int getVersion();

    int getStatus();

    ProfilingData handleRequest(CommandType commandType, ObjectReadable input) throws IOException;

    boolean isDirectRequest(CommandType commandType, ObjectReadable input);

    ProfilingData transformResult(ProfilingData data) throws IOException;

    File getFile();

    SnapshotIndex getIndex();

    AllocationSettings getHeader();

    void close() throws IOException;
}
