package com.zendeno.core.model.messages.requests;

import com.zendeno.core.heap2.CallTreeNode2;
import com.zendeno.core.heap2.FrameLocation;
import com.zendeno.core.messages.GroupingMode;
import com.zendeno.core.messages.ViewMode;
import com.zendeno.core.model.messages.ClassFilter;

import java.util.List;

/**
 * Request for the allocation call tree. A flat request gets the whole tree; otherwise only the
 * part that the expanded tree and the limit let through is sent.
 */
public class ObjectTreeRequest extends TreeRequestBase<ObjectTreeRequest> {

    private final boolean flat;
    private final CallTreeNode2 expanded;
    private final int limit;

    public ObjectTreeRequest(GroupingMode groupingMode, ViewMode viewMode, List<FrameLocation> framePath, ClassFilter classFilter,
                             boolean flat, CallTreeNode2 expanded, int limit) {
        super(groupingMode, viewMode, framePath, classFilter);
        this.flat = flat;
        this.expanded = expanded;
        this.limit = limit;
    }

    public boolean isFlat() {
        return flat;
    }

    /**
     * The nodes expanded in the view, which the sent tree follows below its first levels; null
     * cuts the tree by level only.
     */
    public CallTreeNode2 depth() {
        return expanded;
    }

    /**
     * The number of levels sent (-1: no limit).
     */
    public int limit() {
        return limit;
    }
}
