package com.zendeno.core.model.messages.requests;

import com.zendeno.core.heap2.CallTreeNode2;
import com.zendeno.core.heap2.FrameLocation;
import com.zendeno.core.messages.GroupingMode;
import com.zendeno.core.messages.ViewMode;
import com.zendeno.core.model.messages.ClassFilter;
import com.zendeno.core.recording.HotSpotMode;

import java.util.List;

/**
 * Request for the allocation hot spots. A direct request gets the whole hot spot tree; otherwise
 * only the part that the expanded tree lets through is sent.
 */
public class AllocationRequest extends TreeRequestBase<AllocationRequest> {

    private final HotSpotMode options;
    private final boolean includeSelf;
    private final boolean sortByValue;
    private final int limit;
    private final boolean direct;
    private final CallTreeNode2 expanded;

    public AllocationRequest(GroupingMode groupingMode, ViewMode viewMode, List<FrameLocation> framePath, ClassFilter classFilter,
                             HotSpotMode options, boolean includeSelf, boolean sortByValue, int limit, boolean direct,
                             CallTreeNode2 expanded) {
        super(groupingMode, viewMode, framePath, classFilter);
        this.options = options;
        this.includeSelf = includeSelf;
        this.sortByValue = sortByValue;
        this.limit = limit;
        this.direct = direct;
        this.expanded = expanded;
    }

    /**
     * How calls into unprofiled classes count for the hot spots.
     */
    public HotSpotMode getOptions() {
        return options;
    }

    public boolean includeSelf() {
        return includeSelf;
    }

    public boolean sortByValue() {
        return sortByValue;
    }

    /**
     * The largest number of hot spots built.
     */
    public int limit() {
        return limit;
    }

    public boolean isDirect() {
        return direct;
    }

    /**
     * The nodes expanded in the view; null cuts the tree by level only.
     */
    public CallTreeNode2 depth() {
        return expanded;
    }
}
