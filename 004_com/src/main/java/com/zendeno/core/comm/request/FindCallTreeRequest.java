package com.zendeno.core.comm.request;

import com.zendeno.core.comm.message.ThreadState;
import com.zendeno.core.heap2.FrameLocation;
import com.zendeno.core.heap2.ThreadRecord;
import com.zendeno.core.messages.GroupingMode;
import com.zendeno.core.messages.ViewMode;

import java.util.List;
import java.util.Set;

/**
 * Asks, per thread, for the value of the call tree node at the given path.
 */
public class FindCallTreeRequest extends CallTreeRequest {

    private final List<FrameLocation> callPath;

    public FindCallTreeRequest(GroupingMode groupingMode, ViewMode viewMode, List<FrameLocation> framePath,
                               Set<ThreadRecord> threads, ThreadState selection, List<FrameLocation> callPath) {
        super(groupingMode, viewMode, framePath, threads, selection);
        this.callPath = callPath;
    }

    public List<FrameLocation> callPath() {
        return callPath;
    }
}
