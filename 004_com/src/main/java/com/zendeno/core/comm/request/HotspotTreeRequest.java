package com.zendeno.core.comm.request;

import com.zendeno.core.comm.message.ThreadState;
import com.zendeno.core.heap2.FrameLocation;
import com.zendeno.core.heap2.ThreadRecord;
import com.zendeno.core.messages.GroupingMode;
import com.zendeno.core.messages.ViewMode;
import com.zendeno.core.recording.HotSpotMode;

import java.util.List;
import java.util.Set;

/**
 * Request for the hot spots of the call tree of the selected threads.
 */
public class HotspotTreeRequest extends CallTreeRequest {

    private final HotSpotMode treeOptions;
    private final boolean aggregationLevel;
    private final boolean backTraces;
    private final long methodId;

    public HotspotTreeRequest(GroupingMode groupingMode, ViewMode viewMode, List<FrameLocation> framePath,
                              Set<ThreadRecord> threads, ThreadState selection, HotSpotMode treeOptions,
                              boolean aggregationLevel, boolean backTraces, long methodId) {
        super(groupingMode, viewMode, framePath, threads, selection);
        this.treeOptions = treeOptions;
        this.aggregationLevel = aggregationLevel;
        this.backTraces = backTraces;
        this.methodId = methodId;
    }

    /**
     * How calls into unprofiled classes count for the hot spots.
     */
    public HotSpotMode treeOptions() {
        return treeOptions;
    }

    /**
     * Whether a method's time includes the time of its callees.
     */
    public boolean aggregationLevel() {
        return aggregationLevel;
    }

    public boolean hasBackTraces() {
        return backTraces;
    }

    /**
     * The only method whose hot spot is built; 0 for all methods.
     */
    public long methodId() {
        return methodId;
    }
}
