/*
 * Requests a list of hot spots. The base fields are written first, followed by the whole-tree
 * choice, the attribution mode, a result limit, countAll, a depth and a class selection. The
 * constructor fixes the mode and countAll, and chained setters adjust the rest before write is
 * called.
 */
package com.zendeno.core.recording;

import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.comm.message.ThreadStatus2;
import com.zendeno.agent.io.AgentDataOutput;
import com.zendeno.core.calltree.CallTreeNode;
import com.zendeno.core.calltree.ClassSelection;
import com.zendeno.core.model.ObjectLocation;

import java.io.IOException;
import java.util.List;
import java.util.Set;

public class HotSpotRequest extends BaseProfileRequest<HotSpotRequest> {
    public static final int DEFAULT_LIMIT = 100;

    /**
     * This request keeps its limit in limit2, which defaults to 100. The inherited limit field is
     * not set here, so the base part of the message carries 0.
     */
    private int limit2 = DEFAULT_LIMIT;
    private boolean countAll, wholeTree;
    private HotSpotMode mode;
    private int depth = 0;
    private ClassSelection filter;

    public HotSpotRequest(AggregationLevel context, Set<Long> ids, CallTreeNode root,
                          ThreadStatus2 threadScope, HotSpotMode mode, boolean countAll, List<ObjectLocation> filters) {
        super(context, ids, root, null, threadScope, filters);
        this.mode = mode;
        this.countAll = countAll;
    }

    public HotSpotRequest setWholeTree(boolean wholeTree) {
        this.wholeTree = wholeTree;
        return this;
    }

    public HotSpotRequest setLimit(int limit) {
        this.limit2 = limit;
        return this;
    }

    public HotSpotRequest setDepth(int depth) {
        this.depth = depth;
        return this;
    }

    public HotSpotRequest setFilter(ClassSelection filter) {
        this.filter = filter;
        return this;
    }

    @Override
    public void write(AgentDataOutput out, int protocolVersion) throws IOException {
        super.write(out, protocolVersion);
        out.writeBoolean(wholeTree);
        // The mode is sent as a single boolean that is true only for ADD_TO_CALLING_CLASS, so both
        // SEPARATE and a null mode write false.
        out.writeBoolean(mode == HotSpotMode.ADD_TO_CALLING_CLASS);
        out.writeInt(limit2);
        out.writeBoolean(countAll);
        out.writeInt(depth);
        ClassSelection.writeTo(filter, out);
    }
}
