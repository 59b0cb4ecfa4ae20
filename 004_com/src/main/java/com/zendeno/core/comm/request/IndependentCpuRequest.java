package com.zendeno.core.comm.request;

import com.zendeno.core.comm.message.ThreadState;
import com.zendeno.core.heap2.FrameLocation;
import com.zendeno.core.heap2.ThreadRecord;
import com.zendeno.core.heap2.ViewFilter;
import com.zendeno.core.messages.GroupingMode;
import com.zendeno.core.messages.ViewMode;

import java.util.List;
import java.util.Set;

/**
 * A call tree request that carries its own view filter instead of using the session's.
 */
public class IndependentCpuRequest extends CallTreeRequest {

    private final ViewFilter viewFilter;

    public IndependentCpuRequest(GroupingMode groupingMode, ViewMode viewMode, List<FrameLocation> framePath,
                                 Set<ThreadRecord> threads, ThreadState selection, ViewFilter viewFilter) {
        super(groupingMode, viewMode, framePath, threads, selection);
        this.viewFilter = viewFilter;
    }

    public ViewFilter viewFilter() {
        return viewFilter;
    }
}
