/*
 * Computes hot spots for one execution site whose call tree comes from a wrapped
 * ExecutionSiteResult. The constructor computes two totals once: the children of the reversed,
 * group-expanded tree, and the children of the given base node with the tracking-suspended method
 * left out. getHotSpots builds the tree and merges it with CallTreeMerger behind a wait dialog. It
 * keeps the last result in a single-entry cache keyed by every input, and returns the matching
 * total in a HotSpotResult. Callers must go through getHotSpots, because buildNodes throws.
 */
package com.zendeno.frontend.analysis.views;

import com.welneria.framework.gui.BaseFrame;
import com.welneria.framework.gui.WaitDialogs;
import com.zendeno.core.calltree.request.UnprofiledHandling;
import com.zendeno.core.execution.CallTreeMerger;
import com.zendeno.core.execution.ExecutionSiteProcessor;
import com.zendeno.core.model.CallTreeNode;
import com.zendeno.core.model.CallTreeNode2;
import com.zendeno.core.model.MethodDescriptor2;
import com.zendeno.core.model.NodeKind;
import com.zendeno.core.model.PayloadEntry;
import com.zendeno.core.model.ViewFilter;
import com.zendeno.core.snapshot.SnapshotView;
import com.zendeno.core.tree.EntryList;
import com.zendeno.frontend.bookmarks.CommonMessages;
import com.zendeno.frontend.calltree2.HotSpotConfig;
import com.zendeno.frontend.calltree2.HotSpotType;
import com.zendeno.frontend.calltree2.SummationMode;
import com.zendeno.frontend.hiddennodes.HiddenNodeFilter;

import java.util.List;
import java.util.Objects;

public class HotSpotCalculator extends ExecutionSiteProcessor.ExecutionSiteResult
{
    private final ExecutionSiteProcessor.ExecutionSiteResult baseView;
    private final SnapshotView buildSummary;
    private final EntryList settings;
    private final TreeNodeItem view;
    /**
     * Sum over the base node's children with the tracking-suspended method's child left out, plus
     * payload times for probe views.
     */
    private final long totalExcludingSuspended;
    /**
     * Sum over the children of baseView's reversed, group-expanded tree, with nothing excluded.
     */
    private final long totalAll;

    private boolean cachedReverse;
    private boolean cachedForTotal;
    private HotSpotConfig cachedOptions;
    private int cachedLimit;
    private ViewFilter cachedFilter = ViewFilter.EMPTY;
    private CallTreeNode2 cachedResult;

    public HotSpotCalculator(CallTreeNode2 base, ExecutionSiteProcessor.ExecutionSiteResult baseView, SnapshotView buildSummary, EntryList settings, TreeNodeItem view)
    {
        super(baseView.getSite(), baseView.getDepth(), baseView.isAsync2(), baseView.isSuspended());
        this.baseView = baseView;
        this.buildSummary = buildSummary;
        this.settings = settings;
        this.view = view;
        totalAll = sumExcluding(baseView.buildNodes(true, true), null, view);
        // children for the tracking-suspended method are left out of this total
        MethodDescriptor2 md = buildSummary.findMethodDescMatching(m -> m.getDescriptor() != null && m.getDescriptor().getKind() == NodeKind.TRACKING_SUSPENDED);
        totalExcludingSuspended = sumExcluding(base, md, view);
    }

    /**
     * Adds the value of each direct child except those whose method id matches md; a null md sums
     * them all. Example: children worth 40, 25 and 10, where 10 is the suspended method, give 65.
     * For probe call-tree views, it also adds each payload entry's time for the view's
     * thread-status index.
     */
    private static long sumExcluding(CallTreeNode2 base, MethodDescriptor2 md, TreeNodeItem view)
    {
        long total = 0;
        for (CallTreeNode2 node2 : CallTreeNode2.iterableOf(base.childIterator()))
            if (md == null || node2.getMethodId() != (md.getId()))
                total += node2.getValue();
        if (view instanceof CallTreeView)
        {
            int ts = ((CallTreeView) view).getThreadStatus().getIndex();
            List<PayloadEntry> entries = base.getEntries();
            if (entries != null)
                for (PayloadEntry entry : entries)
                    total += entry.getTime(ts);
        }
        return total;
    }

    @Override
    public CallTreeNode buildNodes(boolean reversed, boolean expandGroups)
    {
        // This result only serves getHotSpots, so the generic tree-building entry point is
        // blocked.
        throw new UnsupportedOperationException();
    }

    public HotSpotResult getHotSpots(HotSpotConfig options, boolean reverse, boolean forTotal, List<HiddenNodeFilter> hidden, ViewFilter filter)
    {
        // A missing configuration falls back to self times, with unprofiled calls kept separate.
        if (options == null)
            options = new HotSpotConfig(SummationMode.SELF, UnprofiledHandling.SEPARATE, HotSpotType.TIMES);

        // Groups are expanded only when totals are summed and forTotal is also set.
        boolean expand = options.getMode() == SummationMode.TOTAL;
        CallTreeNode root = baseView.buildNodes(reverse, forTotal && expand);

        // base number of hot spots plus one for each hidden-node filter
        int limit = 100 + hidden.size();

        CallTreeNode2 result = findCached(options, reverse, forTotal, limit, filter);
        if (result == null)
        {
            UnprofiledHandling uh = options.getFilter();
            result = WaitDialogs.runWaitingQuietly(() -> {
                CallTreeMerger mg = new CallTreeMerger(buildSummary, settings, reverse);
                CallTreeNode2 filteredResult;
                // Probe call-tree views build a payload tree from the thread status and probe
                // definition. The unprofiled handling, limit and filter do not reach this branch,
                // though they still key the cache.
                if (view instanceof CallTreeView)
                {
                    CallTreeView v = (CallTreeView) view;
                    filteredResult = mg.buildPayloadTree(root, v.getThreadStatus(), v.getTreeView().getProbeDef());
                }
                else
                    filteredResult = mg.mergeFiltered(root, uh, expand, !view.isExpandable(), filter, limit);
                return filteredResult;
            }, CommonMessages.getString("calculating.hot.spots.label"), BaseFrame.getActiveWindow());
            storeCached(options, reverse, forTotal, limit, filter, result);
        }
        // The full total applies only to reversed, totals-mode, forTotal requests; every other
        // combination uses the total that excludes the suspended method.
        return new HotSpotResult(result, reverse && expand && forTotal ? totalAll : totalExcludingSuspended);
    }

    /**
     * cachedLimit starts at 0 and the limit is always at least 100, so the first call always
     * misses and the initial null result is never returned as a hit.
     */
    private synchronized CallTreeNode2 findCached(HotSpotConfig options, boolean reverse, boolean forTotal, int limit, ViewFilter filter)
    {
        if (cachedReverse == reverse && cachedForTotal == forTotal && Objects.equals(options, cachedOptions) && cachedLimit == limit && Objects.equals(cachedFilter, filter))
            return cachedResult;
        return null;
    }

    /**
     * Only one entry is kept, and each store overwrites it. Both methods are synchronized, so a
     * reader never sees half of an update.
     */
    private synchronized void storeCached(HotSpotConfig options, boolean reverse, boolean forTotal, int limit, ViewFilter filter, CallTreeNode2 result)
    {
        cachedReverse = reverse;
        cachedForTotal = forTotal;
        cachedOptions = options;
        cachedLimit = limit;
        cachedFilter = filter;
        cachedResult = result;
    }

    /**
     * Pairs the hot-spot tree with the total that getHotSpots chose for the request.
     */
    public static class HotSpotResult
    {
        private final CallTreeNode2 result;
        private final long total;

        public HotSpotResult(CallTreeNode2 result, long total)
        {
            this.result = result;
            this.total = total;
        }

        public CallTreeNode2 getResult()
        {
            return result;
        }

        public long getTotal()
        {
            return total;
        }
    }
}
