/*
 * Turns call-tree request parameters into TreeQuery objects. Path and node queries are built
 * straight from the scope and view mode. The filtered, merged and reversed queries first run a
 * TreeCollector over a given tree and wrap the reduced tree. Every query gets the shared thread,
 * aggregation, time-range and sort settings, and queries from a CallTreeParameter also get its
 * recording type.
 */
package com.zendeno.core.calltree;

import com.zendeno.core.data.classes.ClassLookup;
import com.zendeno.core.calltree.request.ProfileFilters;
import com.zendeno.core.data.request.params.CallTreeParameter;
import com.zendeno.core.data.request.params.TreeParameter;
import com.zendeno.core.data.request.params.TreeQuery;
import com.zendeno.core.data.request.params.TreeStatsParameter;
import com.zendeno.core.model.CallTree;
import com.zendeno.core.model.ObjectLocation;

import java.util.Collections;
import java.util.List;

public class TreeViewBuilder {
    private final ViewFilterApplier context;
    private final ClassLookup store;
    /**
     * Optional payload filter, read when each build method runs, so withFilter must come first;
     * null means none.
     */
    private ProfileFilters filter;

    public TreeViewBuilder(ClassLookup store, ViewFilterApplier context) {
        this.context = context;
        this.store = store;
    }

    public TreeViewBuilder withFilter(ProfileFilters filter) {
        this.filter = filter;
        return this;
    }

    public TreeQuery buildSingle(CallTreeParameter param, List<ObjectLocation> path, boolean keepBackTraces) {
        // forPaths takes the negation of keepBackTraces.
        TreeQuery query = TreeQuery.forPaths(param.getScope(),
                param.getViewMode(),
                Collections.singletonList(path),
                !keepBackTraces);

        return applyRecordInfo(query, param);
    }

    public TreeQuery buildFromRecord(TreeStatsParameter param, List<ObjectLocation> path) {
        TreeQuery query = TreeQuery.forPathsInRange(param.getScope(),
                param.getViewMode(),
                Collections.singletonList(path),
                param.getRangeStart(),
                param.getRangeEnd());

        return applyCommon(query, param);
    }

    public TreeQuery buildWithTime(CallTreeParameter param, long rootId, boolean keepBackTraces) {
        TreeQuery query = TreeQuery.forNode(param.getScope(), param.getViewMode(), rootId, keepBackTraces);
        return applyRecordInfo(query, param);
    }

    public TreeQuery buildFiltered(CallTreeParameter param, List<ObjectLocation> path, CallTree tree, long selectedId,
            short filterFlags, boolean invertCalls) {
        // The payload filter is dropped for inverted calls, and filterFlags goes to collectNodes
        // in its selectedLine position.
        TreeCollector collector = new TreeCollector(store, context, invertCalls ? null : filter, param.getScope());
        CallTree callees = collector.collectNodes(path, tree, selectedId, filterFlags, invertCalls);

        TreeQuery query = TreeQuery.forTree(param.getScope(),
                param.getViewMode(),
                callees,
                false);

        return applyRecordInfo(query, param);
    }

    public TreeQuery buildMerged(CallTreeParameter param, List<ObjectLocation> path, CallTree tree, long selectedId,
                                 boolean invertCalls, boolean collapseRecursion) {
        TreeCollector collector = new TreeCollector(store, context, invertCalls ? null : filter, param.getScope());
        // invertCalls is passed in collectNodesFiltered's collapseTransitions position.
        CallTree callees = collector.collectNodesFiltered(path, tree, selectedId, invertCalls, collapseRecursion);

        boolean isOriginalTree = !invertCalls && !collapseRecursion && filter == null;
        TreeQuery query = TreeQuery.forTree(param.getScope(), param.getViewMode(), callees, isOriginalTree);
        return applyRecordInfo(query, param);
    }

    public TreeQuery buildReversed(CallTreeParameter param, List<ObjectLocation> path, CallTree tree, long selectedId,
            boolean collapseTransitions, boolean anySelectedCallee) {
        // Reversed views never get the payload filter.
        TreeCollector collector = new TreeCollector(store, context, null, param.getScope());
        CallTree callers = collector.collectInverse(path, tree, selectedId, collapseTransitions, anySelectedCallee);
        TreeQuery query = TreeQuery.forTree(param.getScope(),
                param.getViewMode(),
                callers,
                false);

        return applyRecordInfo(query, param);
    }

    /**
     * Shared last step; buildFromRecord uses only this one, because its TreeStatsParameter does
     * not go through applyRecordInfo.
     */
    private static TreeQuery applyCommon(TreeQuery query, TreeParameter<?> param) {
        return query.withThreadSelection(param.getThreadSelection())
                .withThreadStatus(param.getThreadStatus())
                .withAggregationLevel(param.getAggregationLevel())
                .withTimeRange(param.getTimeRange())
                .withSortOrder(param.getSortOrder());
    }

    private static TreeQuery applyRecordInfo(TreeQuery query, CallTreeParameter param) {
        return applyCommon(query, param).withRecordingType(param.getRecordingType());
    }
}
