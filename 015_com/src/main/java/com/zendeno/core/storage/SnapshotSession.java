/*
 * Declares what an open snapshot offers: answering a command for a class filter, checking whether
 * a request is allowed, wrapping a response, and exposing its total count, handle, file, summary,
 * allocation settings and a flush.
 */
package com.zendeno.core.storage;

import com.zendeno.agent.filter.ClassFilter;
import com.zendeno.core.comm.AllocationSettings;
import com.zendeno.core.comm.CommandType;
import com.zendeno.core.data.CommandResponse;

import java.io.File;
import java.io.IOException;

public interface SnapshotSession {
    /**
     * The value -1; SortedAggregateStats.addEntry likewise ignores index -1.
     */
    int NO_INDEX = -1;

    int getTotalCount();

    int getHandle();

    CommandResponse handleRequest(CommandType commandType, ClassFilter classFilter) throws IOException;

    boolean allowsRequest(CommandType commandType, ClassFilter classFilter);

    CommandResponse wrapResponse(CommandResponse response) throws IOException;

    File getSnapshotFile();

    SnapshotSummary getSummary();

    AllocationSettings getAllocationSettings();

    void flush() throws IOException;
}
