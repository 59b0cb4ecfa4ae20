/*
 * Holds the shared state of an allocation request and writes it to a snapshot stream. Each
 * subclass fixes the type parameter to itself, so the chained setters return the subclass, and it
 * supplies isLimited, which the base writes as one of its header flags. The constructor sets the
 * fixed data. The filter set, options and resolved flag are added later through the setters or the
 * with methods, before write is called. Only writing works and read throws, so a subclass write
 * calls super.write first and then appends its own fields.
 */
package com.zendeno.core.allocation;

import com.zendeno.agent.io.SnapshotInput;
import com.zendeno.agent.io.SnapshotOutput;
import com.zendeno.core.heap.CallTreeNode;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.core.source.view.AllocOptions;
import com.zendeno.core.source.view.AllocationRequest;
import com.zendeno.core.source.view.CallTreeNodeWriter;
import com.zendeno.core.source.view.ExtraOptions;
import com.zendeno.core.source.view.FilterSet;
import com.zendeno.core.calltree.request.LivenessMode;
import com.zendeno.core.source.view.MethodInfoWriter;
import com.zendeno.core.calltree.request.AggregationLevel;

import java.io.IOException;
import java.util.List;

/**
 * T must be the concrete subclass itself, as in AllocSampledRequest and AllocTreeRequest, because
 * the setters cast this to T.
 */
public abstract class AllocBaseRequest<T extends AllocBaseRequest<T>> implements AllocationRequest {
    private boolean resolved;
    private SortMode sortMode;
    private boolean verbose;
    private AggregationLevel settings;
    private LivenessMode session;
    private CallTreeNode tree;
    private List<CallTreeNode> nodeList;
    private ExtraOptions extraOptions;
    private FilterSet filterSet;
    private AllocOptions options;
    private List<ObjectLocation> filters;

    public AllocBaseRequest(boolean verbose, AggregationLevel settings, LivenessMode session, CallTreeNode tree,
                            List<CallTreeNode> nodeList, ExtraOptions extraOptions, List<ObjectLocation> filters) {
        // Sort mode starts as NONE because write reads its code without a null check, even when
        // setSortMode is never called.
        this.sortMode = SortMode.NONE;

        this.verbose = verbose;
        this.settings = settings;
        this.session = session;
        this.tree = tree;
        this.nodeList = nodeList;
        this.extraOptions = extraOptions;
        this.filters = filters;
    }

    public T setResolved(boolean resolved) {
        this.resolved = resolved;
        return (T) this;
    }

    @Override
    public boolean isIncremental() {
        return false;
    }

    public T setSortMode(SortMode sortMode) {
        this.sortMode = sortMode;
        return (T) this;
    }

    public SortMode getSortMode() {
        return this.sortMode;
    }

    public T setFilterSet(FilterSet filterSet) {
        this.filterSet = filterSet;
        return (T) this;
    }

    public T setOptions(AllocOptions options) {
        this.options = options;
        return (T) this;
    }

    @Override
    public void read(SnapshotInput in, int version) throws IOException {
        // Requests are only sent and never decoded by this class, so any read fails at once.
        throw new UnsupportedOperationException();
    }

    @Override
    public void write(SnapshotOutput out, int version) throws IOException {
        // This order is the wire layout: sort code, verbose, limited, resolved, aggregation code,
        // liveness code, tree, node list, extra options, filter set, options, filters. Both
        // subclasses append their fields after all of these.
        out.writeInt(this.sortMode.getCode());
        out.writeBoolean(this.verbose);
        out.writeBoolean(isLimited());
        out.writeBoolean(this.resolved);
        // Settings and session must be non-null by now, since their codes are read without a
        // check. setSettings can replace settings between construction and this call.
        out.writeInt(this.settings.getCode());
        out.writeInt(this.session.getCode());
        if (this.tree == null) {
            // marker for a missing tree
            out.writeByte(0);
        } else {
            this.tree.write(out, false);
        }
        CallTreeNodeWriter.write(out, this.nodeList, version);
        ExtraOptions.write(this.extraOptions, out, version);

        FilterSet.write(this.filterSet, out);
        AllocOptions.write(this.options, out, version);
        MethodInfoWriter.write(this.filters, out, version);
    }

    @Override
    public AggregationLevel getSettings() {
        return this.settings;
    }

    @Override
    public void setSettings(AggregationLevel settings) {
        this.settings = settings;
    }

    public LivenessMode getSession() {
        return this.session;
    }

    public ExtraOptions getExtraOptions() {
        return this.extraOptions;
    }

    @Override
    public List<ObjectLocation> getFilters() {
        return this.filters;
    }

    @Override
    public FilterSet getFilterSet() {
        return this.filterSet;
    }

    @Override
    public AllocOptions getOptions() {
        return this.options;
    }

    protected abstract boolean isLimited();

    @Override
    public void setFilters(List filters) {
        this.filters = filters;
    }

    public CallTreeNode getTree() {
        return this.tree;
    }

    /**
     * The with methods change and return this same instance, not a copy, by delegating to the
     * typed setters.
     */
    @Override
    public AllocationRequest withOptions(AllocOptions options) {
        return setOptions(options);
    }

    @Override
    public AllocationRequest withResolved(boolean resolved) {
        return setResolved(resolved);
    }

    @Override
    public AllocationRequest withFilterSet(FilterSet filterSet) {
        return setFilterSet(filterSet);
    }
}
