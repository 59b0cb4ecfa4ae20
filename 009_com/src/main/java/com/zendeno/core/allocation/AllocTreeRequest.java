/*
 * An allocation request for a tree view that adds collapse, calling-class, limit, sort and filter
 * settings to the base request. It passes a null node list to the base and reports itself as not
 * limited, so the base writes false for that flag. Its write appends its own fields after the base
 * layout.
 */
package com.zendeno.core.allocation;

import com.zendeno.agent.io.SnapshotOutput;
import com.zendeno.core.heap.CallTreeNode;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.core.heap.ViewFilter;
import com.zendeno.core.source.view.CallingClassMode;
import com.zendeno.core.source.view.ExtraOptions;
import com.zendeno.core.calltree.request.LivenessMode;
import com.zendeno.core.calltree.request.AggregationLevel;

import java.io.IOException;
import java.util.List;

public class AllocTreeRequest extends AllocBaseRequest<AllocTreeRequest> {
    private boolean collapsed;
    private CallingClassMode callingClassMode;
    private int limit;
    private ViewFilter filter;
    private boolean sorted;

    public AllocTreeRequest(boolean verbose, AggregationLevel settings, LivenessMode session, CallTreeNode tree,
                            ExtraOptions extraOptions, CallingClassMode callingClassMode, boolean sorted,
                            List<ObjectLocation> filters) {
        super(verbose, settings, session, tree, null, extraOptions, filters);
        // The limit is 100 unless setLimit replaces it. The value is written as it stands, with no
        // range check.
        this.limit = 100;
        this.callingClassMode = callingClassMode;
        this.sorted = sorted;
    }

    public AllocTreeRequest setCollapsed(boolean collapsed) {
        this.collapsed = collapsed;
        return this;
    }

    public AllocTreeRequest setLimit(int limit) {
        this.limit = limit;
        return this;
    }

    public AllocTreeRequest setFilter(ViewFilter filter) {
        this.filter = filter;
        return this;
    }

    @Override
    protected boolean isLimited() {
        return false;
    }

    @Override
    public void write(SnapshotOutput out, int version)
            throws IOException {
        super.write(out, version);
        out.writeBoolean(this.collapsed);
        // The calling-class mode is sent as one boolean, true only for ADD_TO_CALLING_CLASS. Any
        // other mode, and null, writes false.
        out.writeBoolean(this.callingClassMode == CallingClassMode.ADD_TO_CALLING_CLASS);
        out.writeInt(this.limit);
        out.writeBoolean(this.sorted);
        // Unlike the sampled request, no presence flag is written here; the filter goes through
        // writeNullable.
        ViewFilter.writeNullable(this.filter, out);
    }

    public boolean isCollapsed() {
        return this.collapsed;
    }

    public CallingClassMode getCallingClassMode() {
        return this.callingClassMode;
    }

    public int getLimit() {
        return this.limit;
    }

    public ViewFilter getFilter() {
        return this.filter;
    }

    public boolean isSorted() {
        return this.sorted;
    }
}
