package com.zendeno.core.model.messages.requests;

import com.zendeno.core.heap2.CallTreeNode2;
import com.zendeno.core.heap2.FrameLocation;
import com.zendeno.core.heap2.ViewFilter;
import com.zendeno.core.messages.GroupingMode;
import com.zendeno.core.messages.ViewMode;
import com.zendeno.core.model.messages.ClassFilter;
import com.zendeno.core.recording.HotSpotMode;

import java.util.List;

/**
 * Request for the allocated classes of a part of the allocation tree: of the nodes of one method
 * (METHOD_DESC), of the nodes at the given paths (TREE), or of the nodes matching the given
 * back-trace paths in the hot spot view (the other kinds).
 */
public class SearchRequest extends TreeRequestBase<SearchRequest> {

    public enum Kind {
        METHOD_DESC,
        TREE,
        HOTSPOT
    }

    private final Kind kind;
    private final long methodId;
    private final List<List<FrameLocation>> pathLists;
    private final CallTreeNode2 rootNode;
    private final boolean includeMarked;
    private final HotSpotMode mode;
    private final ViewFilter viewFilter;

    public SearchRequest(GroupingMode groupingMode, ViewMode viewMode, List<FrameLocation> framePath, ClassFilter classFilter,
                         Kind kind, long methodId, List<List<FrameLocation>> pathLists, CallTreeNode2 rootNode,
                         boolean includeMarked, HotSpotMode mode, ViewFilter viewFilter) {
        super(groupingMode, viewMode, framePath, classFilter);
        this.kind = kind;
        this.methodId = methodId;
        this.pathLists = pathLists;
        this.rootNode = rootNode;
        this.includeMarked = includeMarked;
        this.mode = mode;
        this.viewFilter = viewFilter;
    }

    public Kind kind() {
        return kind;
    }

    /**
     * The method whose nodes are selected (METHOD_DESC).
     */
    public long key() {
        return methodId;
    }

    /**
     * The selected paths; null for a TREE request means the paths come from rootNode.
     */
    public List<List<FrameLocation>> pathLists() {
        return pathLists;
    }

    /**
     * A tree whose nodes with a value of 1 mark the selected paths (TREE without pathLists).
     */
    public CallTreeNode2 rootNode() {
        return rootNode;
    }

    /**
     * Whether everything below a selected node is selected too.
     */
    public boolean includeMarked() {
        return includeMarked;
    }

    public HotSpotMode mode() {
        return mode;
    }

    /**
     * The view filter of the request; null means the session's.
     */
    public ViewFilter getViewFilter() {
        return viewFilter;
    }
}
