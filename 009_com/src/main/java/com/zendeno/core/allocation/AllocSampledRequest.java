/*
 * An allocation request that adds a sampling threshold, a limited flag and an optional view filter
 * to the shared base fields. Its write appends the threshold, then a presence flag and the filter,
 * after the base layout. The limited flag set through setLimited reaches the stream through the
 * base class's call to isLimited.
 */
package com.zendeno.core.allocation;

import com.zendeno.agent.io.SnapshotOutput;
import com.zendeno.core.heap.CallTreeNode;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.core.heap.ViewFilter;
import com.zendeno.core.source.view.ExtraOptions;
import com.zendeno.core.calltree.request.LivenessMode;
import com.zendeno.core.calltree.request.AggregationLevel;

import java.io.IOException;
import java.util.List;

public class AllocSampledRequest extends AllocBaseRequest<AllocSampledRequest> {
    private int threshold;
    private boolean limited;
    private ViewFilter filter;

    public AllocSampledRequest(boolean verbose, AggregationLevel settings, LivenessMode session, CallTreeNode tree,
                               List<CallTreeNode> nodeList, ExtraOptions extraOptions, int threshold,
                               List<ObjectLocation> filters) {
        super(verbose, settings, session, tree, nodeList, extraOptions, filters);
        this.threshold = threshold;
    }

    public AllocSampledRequest(boolean verbose, AggregationLevel settings, LivenessMode session, CallTreeNode tree,
                               List<CallTreeNode> nodeList, ExtraOptions extraOptions, boolean defaultThreshold,
                               List<ObjectLocation> filters) {
        // The boolean form maps true to 10000 and false to 0, so isDefaultThreshold is true only
        // for the first.
        this(verbose, settings, session, tree, nodeList, extraOptions, defaultThreshold ? 10000 : 0, filters);
    }

    public AllocSampledRequest setLimited(boolean limited) {
        this.limited = limited;
        return this;
    }

    @Override
    protected boolean isLimited() {
        return this.limited;
    }

    public AllocSampledRequest setFilter(ViewFilter filter) {
        this.filter = filter;
        return this;
    }

    @Override
    public void write(SnapshotOutput out, int version)
            throws IOException {
        super.write(out, version);
        out.writeInt(this.threshold);
        // A single false stands for no filter. Otherwise true comes before the filter's own
        // encoding, so the reader knows whether one follows.
        if (this.filter == null) {
            out.writeBoolean(false);
        } else {
            out.writeBoolean(true);
            ViewFilter.write(this.filter, out);
        }
    }

    public ViewFilter getFilter() {
        return this.filter;
    }

    public boolean isDefaultThreshold() {
        // This compares against the value the boolean constructor uses. The int constructor given
        // 10000 also counts as default: a threshold of 10000 gives true and 9999 gives false.
        return this.threshold == 10000;
    }

    public int getThreshold() {
        return this.threshold;
    }
}
