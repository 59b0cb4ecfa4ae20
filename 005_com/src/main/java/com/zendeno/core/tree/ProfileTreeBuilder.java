/*
 * Turns the parameters of an incoming tree request into a TreeViewRequest for one of several view
 * kinds: a path tree, a hotspot list, a time-based method request or a node tree. The node-based
 * variants first build a result tree with a new TreeViewBuilder and wrap it in a node request.
 * Every variant then copies the shared display settings from the incoming request through
 * applyInfo. Variants taking a LimitedAllocTreeRequest also copy its filter. A ProfileFilters
 * given to withFilter only takes effect for build calls made after it is set.
 */
package com.zendeno.core.tree;

import com.zendeno.core.alloctree.AbstractAllocTreeRequest;
import com.zendeno.core.alloctree.AllocTreeRequest;
import com.zendeno.core.alloctree.LimitedAllocTreeRequest;
import com.zendeno.core.alloctree.TreeViewRequest;
import com.zendeno.core.calltree.request.ProfileFilters;
import com.zendeno.core.model.CallTreeNode2;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.core.snapshot.SnapshotView;

import java.util.Collections;
import java.util.List;

public class ProfileTreeBuilder {
    private final ViewFilter settings;
    private final SnapshotView config;
    /**
     * Null until withFilter is called; buildMergedFlags also uses its nullness to decide the
     * overall reverse flag.
     */
    private ProfileFilters filter;

    public ProfileTreeBuilder(SnapshotView config, ViewFilter settings) {
        this.settings = settings;
        this.config = config;
    }

    /**
     * Returns this builder so the call can be chained before a build method.
     */
    public ProfileTreeBuilder withFilter(ProfileFilters filter) {
        this.filter = filter;
        return this;
    }

    public TreeViewRequest buildFlagged(LimitedAllocTreeRequest params, List<ObjectLocation> path, boolean incoming) {
        // The direction flag handed to the factory is the inverse of incoming.
        return applyInfoAndTail(TreeViewRequest.createTreeRequest(params.getContext(), params.getOptions(), Collections.singletonList(path), !incoming), params);
    }

    public TreeViewRequest buildFromCounts(AllocTreeRequest params, List<ObjectLocation> path) {
        return applyInfo(TreeViewRequest.createHotspotsRequest(params.getContext(), params.getOptions(), Collections.singletonList(path), params.getCallerMode(), params.isIncludeLive()), params);
    }

    public TreeViewRequest buildFromTime(LimitedAllocTreeRequest params, long time, boolean order) {
        return applyInfoAndTail(TreeViewRequest.createMethodDescRequest(params.getContext(), params.getOptions(), time, order), params);
    }

    public TreeViewRequest buildMergedFlags(LimitedAllocTreeRequest params, List<ObjectLocation> path, CallTreeNode2 node, long time, boolean filterReverse, boolean invertTime) {
        // When filterReverse is set the profile filter is dropped and the view is built without
        // it.
        CallTreeNode2 result = (new TreeViewBuilder(config, settings, filterReverse ? null : filter, params.getContext()))
                .buildMergedView(path, node, time, filterReverse, invertTime);
        // True only when filterReverse, invertTime and the profile filter are all absent; with a
        // filter set it is false even if both flags are false.
        boolean overallReverse = !filterReverse && !invertTime && filter == null;
        return applyInfoAndTail(TreeViewRequest.createNodeRequest(params.getContext(), params.getOptions(), result, overallReverse), params);
    }

    public TreeViewRequest buildMerged(LimitedAllocTreeRequest params, List<ObjectLocation> path, CallTreeNode2 node, long time, short line, boolean reverse) {
        // Same rule as buildMergedFlags: a reverse build ignores the profile filter, and the node
        // request is always created with false here.
        CallTreeNode2 result = (new TreeViewBuilder(config, settings, reverse ? null : filter, params.getContext()))
                .buildView(path, node, time, line, reverse);
        return applyInfoAndTail(TreeViewRequest.createNodeRequest(params.getContext(), params.getOptions(), result, false), params);
    }

    public TreeViewRequest buildMergedNoFilter(LimitedAllocTreeRequest params, List<ObjectLocation> path, CallTreeNode2 node, long time, boolean reverse, boolean sorted) {
        // The profile filter is never passed here, whatever withFilter set.
        CallTreeNode2 result = (new TreeViewBuilder(config, settings, null, params.getContext()))
                .buildSetView(path, node, time, reverse, sorted);
        return applyInfoAndTail(TreeViewRequest.createNodeRequest(params.getContext(), params.getOptions(), result, false), params);
    }

    private static TreeViewRequest applyInfo(TreeViewRequest builder, AbstractAllocTreeRequest<?> params) {
        // Shared by every build method; buildFromCounts stops here, while the others also set the
        // filter through applyInfoAndTail.
        return builder.setReverse(params.isReversed())
                .setExtraFilter(params.getExtraFilter())
                .setColumns(params.getColumns())
                .setGroupBy(params.getGroupBy())
                .setMode(params.getMode2());
    }

    private static TreeViewRequest applyInfoAndTail(TreeViewRequest builder, LimitedAllocTreeRequest params) {
        // The filter from params is set after the shared settings.
        return applyInfo(builder, params).setFilter(params.getFilter());
    }
}
