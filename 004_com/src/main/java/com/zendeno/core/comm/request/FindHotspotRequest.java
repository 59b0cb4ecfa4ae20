package com.zendeno.core.comm.request;

import com.zendeno.core.comm.message.ThreadState;
import com.zendeno.core.heap2.FrameLocation;
import com.zendeno.core.heap2.ThreadRecord;
import com.zendeno.core.messages.GroupingMode;
import com.zendeno.core.messages.ViewMode;
import com.zendeno.core.recording.HotSpotMode;

import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Asks, per thread, for the value of the hot spot tree node at the given path: the first element
 * is the hot spot, the rest its back trace.
 */
public class FindHotspotRequest extends CallTreeRequest {

    private final List<FrameLocation> hotspotPath;
    private final HotSpotMode treeOptions;
    private final boolean aggregationLevel;

    public FindHotspotRequest(GroupingMode groupingMode, ViewMode viewMode, List<FrameLocation> framePath,
                              Set<ThreadRecord> threads, ThreadState selection, List<FrameLocation> hotspotPath,
                              HotSpotMode treeOptions, boolean aggregationLevel) {
        super(groupingMode, viewMode, framePath, threads, selection);
        this.hotspotPath = hotspotPath == null ? Collections.<FrameLocation>emptyList() : hotspotPath;
        this.treeOptions = treeOptions;
        this.aggregationLevel = aggregationLevel;
    }

    public List<FrameLocation> hotspotPath() {
        return hotspotPath;
    }

    public HotSpotMode treeOptions() {
        return treeOptions;
    }

    /**
     * Whether a method's time includes the time of its callees.
     */
    public boolean aggregationLevel() {
        return aggregationLevel;
    }
}
