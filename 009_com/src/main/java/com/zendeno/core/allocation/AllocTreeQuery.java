/*
 * Describes one allocation query and writes it to a snapshot stream; the query is a tree, a
 * hotspot list or a method description. The four static factories pick the query type and decide
 * which of root node, grouped node lists or method id is filled, leaving the others null or zero.
 * Sort mode, filters, options, nodes and extra options are added afterwards through chained
 * setters, and setEnabled through a plain one. write emits a common header and then a body chosen
 * by type, so the type and the filled fields must agree. Reading is not supported.
 */
package com.zendeno.core.allocation;

import com.zendeno.agent.io.SnapshotInput;
import com.zendeno.agent.io.SnapshotOutput;
import com.zendeno.agent.io.SnapshotWritable;
import com.zendeno.core.heap.CallTreeNode;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.core.heap.ViewFilter;
import com.zendeno.core.source.view.AllocOptions;
import com.zendeno.core.source.view.CallingClassMode;
import com.zendeno.core.source.view.ExtraOptions;
import com.zendeno.core.source.view.FilterSet;
import com.zendeno.core.calltree.request.LivenessMode;
import com.zendeno.core.source.view.MethodInfoWriter;
import com.zendeno.core.calltree.request.AggregationLevel;

import java.io.IOException;
import java.util.List;

public class AllocTreeQuery implements SnapshotWritable {
    private boolean enabled;
    private final AggregationLevel settings;
    private final LivenessMode session;
    private final CallTreeNode rootNode;
    /**
     * Holds one inner list of locations per group. When it is null, a tree or hotspot query is
     * written from rootNode instead.
     */
    private final List<List<ObjectLocation>> groupedNodes;
    private final CallingClassMode hotspotMode;
    private final boolean resolveClasses;
    private final QueryType queryType;
    private final long methodId;
    private SortMode sortMode;
    private FilterSet filterSet;
    private ViewFilter sort;
    private AllocOptions options;
    private List<ObjectLocation> nodes;
    private ExtraOptions extra;

    /**
     * A tree query over grouped locations, with no root node and no hotspot mode. The null mode is
     * written as false.
     */
    public static AllocTreeQuery createTree(AggregationLevel settings, LivenessMode session,
                                            List<List<ObjectLocation>> groupedNodes, boolean resolveClasses) {
        return new AllocTreeQuery(QueryType.TREE, settings, session, null, groupedNodes, 0L, null, resolveClasses);
    }

    public static AllocTreeQuery createHotspots(AggregationLevel settings, LivenessMode session,
                                                List<List<ObjectLocation>> groupedNodes, CallingClassMode hotspotMode,
                                                boolean resolveClasses) {
        return new AllocTreeQuery(QueryType.HOTSPOTS, settings, session, null, groupedNodes, 0L, hotspotMode, resolveClasses);
    }

    public static AllocTreeQuery createTreeForNode(AggregationLevel settings, LivenessMode session,
                                                   CallTreeNode rootNode, boolean resolveClasses) {
        // A tree query rooted at one node. groupedNodes stays null, so write takes the branch that
        // serializes this root.
        return new AllocTreeQuery(QueryType.TREE, settings, session, rootNode, null, 0L, null, resolveClasses);
    }

    public static AllocTreeQuery createMethodDesc(AggregationLevel settings, LivenessMode session,
                                                  long methodId, boolean resolveClasses) {
        // Only the method id identifies the target here, and write sends it in place of any node
        // data.
        return new AllocTreeQuery(QueryType.METHOD_DESC, settings, session, null, null, methodId, null, resolveClasses);
    }

    private AllocTreeQuery(QueryType queryType, AggregationLevel settings, LivenessMode session,
                           CallTreeNode rootNode, List<List<ObjectLocation>> groupedNodes, long methodId,
                           CallingClassMode hotspotMode, boolean resolveClasses) {
        // Sort mode defaults to NONE because write reads its code unconditionally.
        this.sortMode = SortMode.NONE;
        this.queryType = queryType;
        this.settings = settings;
        this.session = session;
        this.rootNode = rootNode;
        this.methodId = methodId;
        this.groupedNodes = groupedNodes;
        this.hotspotMode = hotspotMode;
        this.resolveClasses = resolveClasses;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public AllocTreeQuery setSortMode(SortMode sortMode) {
        this.sortMode = sortMode;
        return this;
    }

    public AllocTreeQuery setNodes(List<ObjectLocation> nodes) {
        this.nodes = nodes;
        return this;
    }

    public AllocTreeQuery setFilterSet(FilterSet filterSet) {
        this.filterSet = filterSet;
        return this;
    }

    public AllocTreeQuery setSort(ViewFilter sort) {
        this.sort = sort;
        return this;
    }

    public AllocTreeQuery setOptions(AllocOptions options) {
        this.options = options;
        return this;
    }

    public AllocTreeQuery setExtra(ExtraOptions extra) {
        this.extra = extra;
        return this;
    }

    @Override
    public void read(SnapshotInput in, int version)
            throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void write(SnapshotOutput out, int version)
            throws IOException {
        // The header is sort code, query type code, enabled, calling-class flag, aggregation code,
        // liveness code and resolve flag. Filter set, options, nodes, the optional sort filter and
        // the body follow it.
        out.writeInt(this.sortMode.getCode());
        out.writeInt(this.queryType.getCode());
        out.writeBoolean(this.enabled);
        // The hotspot mode becomes one boolean, true only for ADD_TO_CALLING_CLASS. Factories
        // other than createHotspots pass null here, so they write false.
        out.writeBoolean(this.hotspotMode == CallingClassMode.ADD_TO_CALLING_CLASS);
        out.writeInt(this.settings.getCode());
        out.writeInt(this.session.getCode());
        out.writeBoolean(this.resolveClasses);

        FilterSet.write(this.filterSet, out);
        AllocOptions.write(this.options, out, version);
        MethodInfoWriter.write(this.nodes, out, version);

        // A single false means no sort filter. True is followed by the filter's encoding.
        if (this.sort == null) {
            out.writeBoolean(false);
        } else {
            out.writeBoolean(true);
            ViewFilter.write(this.sort, out);
        }

        // For example, two groups A and B are written as true, true, A, true, B, false. An empty
        // group list gives true, false.
        if (this.queryType == QueryType.METHOD_DESC) {
            out.writeLongValue(this.methodId);
        } else {
            if (this.groupedNodes != null) {
                out.writeBoolean(true);
                // each group is preceded by true, the list ends with false
                for (List group : this.groupedNodes) {
                    out.writeBoolean(true);
                    MethodInfoWriter.write(group, out, version);
                }
                out.writeBoolean(false);
            } else {
                // The leading false tells the reader a root node follows instead of groups.
                // rootNode must be non-null here, as createTreeForNode ensures, or this line
                // throws NullPointerException.
                out.writeBoolean(false);
                this.rootNode.write(out, true);
            }
        }
        // Extra options come last for every query type, after the body.
        ExtraOptions.write(this.extra, out, version);
    }

    public AggregationLevel getSettings() {
        return this.settings;
    }

    public CallTreeNode getRootNode() {
        return this.rootNode;
    }

    public List<List<ObjectLocation>> getGroupedNodes() {
        return this.groupedNodes;
    }

    public CallingClassMode getHotspotMode() {
        return this.hotspotMode;
    }

    public boolean isResolveClasses() {
        return this.resolveClasses;
    }

    public QueryType getQueryType() {
        return this.queryType;
    }

    public long getMethodId() {
        return this.methodId;
    }

    public FilterSet getFilterSet() {
        return this.filterSet;
    }

    public ViewFilter getSort() {
        return this.sort;
    }

    public AllocOptions getOptions() {
        return this.options;
    }

    public List<ObjectLocation> getNodes() {
        return this.nodes;
    }

    public ExtraOptions getExtra() {
        return this.extra;
    }

    /**
     * The codes 1 to 3 are what write sends as the query type, so changing one changes what the
     * receiver gets.
     */
    public static enum QueryType {
        TREE(1),

        HOTSPOTS(2),
        METHOD_DESC(3);

        private final int code;

        private QueryType(int code) {
            this.code = code;
        }

        public int getCode() {
            return this.code;
        }
    }
}
