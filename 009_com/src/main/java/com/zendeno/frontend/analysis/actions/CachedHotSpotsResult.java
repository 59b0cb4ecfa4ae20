/*
 * Wraps a finished async analysis result so its hot spot tree can be requested many times, keeping
 * the last computed tree in a one-entry cache keyed by the request settings. The constructor
 * copies the wrapped result's sites, count, time and info into the superclass. It also precomputes
 * two time sums with sumTimes: one over the full totals, one over the analysed tree without the
 * tracking-suspended call. hotSpots checks the cache through findCached and otherwise runs a
 * HotSpotQuery as a background task with a progress label. It stores the tree with cacheResult and
 * pairs it with one of the two sums.
 */
package com.zendeno.frontend.analysis.actions;

import com.welneria.framework.gui.BackgroundTask;
import com.welneria.framework.gui.ProcessFrame;
import com.zendeno.core.analysis.ProfileSource;
import com.zendeno.core.analysis.async.AsyncAnalysis.AsyncResult;
import com.zendeno.core.analysis.async.HotSpotQuery;
import com.zendeno.core.model.MethodDescriptor2;
import com.zendeno.core.heap.CallTreeNode;
import com.zendeno.core.heap.EntryKind;
import com.zendeno.core.heap.TimeStats;
import com.zendeno.core.heap.Totals;
import com.zendeno.core.heap.ViewFilter;
import com.zendeno.core.source.query.ThreadMode;
import com.zendeno.core.source.session.SessionModel;
import com.zendeno.frontend.toplevel.common.CommonViewsMessages;
import com.zendeno.frontend.calltree.node.CountType;
import com.zendeno.frontend.toplevel.common.calltree.NodeScope;
import com.zendeno.frontend.calltree.node.Options;
import com.zendeno.frontend.tree.hidden.HiddenNodeKey;

import java.util.List;
import java.util.Objects;

public class CachedHotSpotsResult extends AsyncResult
{
    private final AsyncResult asyncResult;
    private final SessionModel sessionModel;
    private final ProfileSource profileSource;
    private final HotspotBase hotspotBase;
    /**
     * Last computed tree; it and the five cached fields after it are written together in
     * cacheResult and always describe the same request.
     */
    private CallTreeNode cachedTree;
    private boolean cachedAddAsync;
    private boolean cachedSuspended;
    private Options cachedOptions;
    /**
     * Starts at 0 while every request uses a limit of at least 100, so the first lookup never
     * matches; even if it did, cachedTree is still null and counts as a miss.
     */
    private int cachedLimit;
    private ViewFilter cachedFilter = ViewFilter.NONE;
    private final long suspendedTime;
    private final long totalTime;

    public CachedHotSpotsResult(CallTreeNode callAndInfo, AsyncResult asyncResult, SessionModel sessionPanel,
                                ProfileSource profileSource, HotspotBase hotspotBase)
    {
        super(asyncResult.getExecutionSites(), asyncResult.getCount(), asyncResult.getTotalTime(), asyncResult.getAnalysisInfo());
        this.asyncResult = asyncResult;
        this.sessionModel = sessionPanel;
        this.profileSource = profileSource;
        this.hotspotBase = hotspotBase;
        // Both flags true asks for the widest totals, with root nodes and components, and these
        // feed totalTime.
        Totals totals = asyncResult.getTotals(true, true);
        totalTime = sumTimes(totals, null, hotspotBase);
        // Finds the call whose descriptor is of kind TRACKING_SUSPENDED; if none exists the result
        // is null and sumTimes then skips no child.
        MethodDescriptor2 pauseCall = sessionPanel.findCallInfo(callInfo -> callInfo.getDescriptor() != null && callInfo.getDescriptor().getKind() == EntryKind.TRACKING_SUSPENDED);
        suspendedTime = sumTimes(callAndInfo, pauseCall, hotspotBase);
    }

    /**
     * Sums the values of the direct children only, leaving out the child whose call id equals the
     * pause call's id. Example: children worth 40, 25 and 10, with the 10 being the pause call,
     * give 65. For an async hot spots base, time stats entries of 5 and 3 at the selected measure
     * raise that to 73.
     */
    public static long sumTimes(CallTreeNode callAndInfo, MethodDescriptor2 pauseCall, HotspotBase hotspotBase)
    {
        long result = 0;
        for (CallTreeNode callTreeNode : CallTreeNode.asIterable(callAndInfo.children()))
        {
            if (pauseCall != null)
            {
                if (callTreeNode.getCallId() == pauseCall.getId())
                    continue;
            }
            result += callTreeNode.getValue();
        }
        // Only async hot spot bases add the root's time statistics, read at the index of the
        // selected thread status; a null list adds nothing.
        if (hotspotBase instanceof AsyncHotSpotsBase)
        {
            int measure = ((AsyncHotSpotsBase) hotspotBase).getThreadStatus().getIndex();
            List<TimeStats> timeStats = callAndInfo.getTimeStats();
            if (timeStats != null)
            {
                for (TimeStats timeStat : timeStats)
                    result += timeStat.getTime(measure);
            }
        }
        return result;
    }

    @Override
    public Totals getTotals(boolean rootNode, boolean includeComponent)
    {
        // Totals for queries come from the wrapped result inside hotSpots; asking the wrapper
        // itself for totals fails.
        throw new UnsupportedOperationException();
    }

    public HotSpotsPayload hotSpots(Options options, boolean rootNode,
                                    boolean includeComponent,
                                    List<HiddenNodeKey> hiddenNodes,
                                    ViewFilter backendFilter)
    {
        // A null options argument falls back to self scope, separate threads and time counts.
        if (options == null)
            options = new Options(NodeScope.SELF, ThreadMode.SEPARATE, CountType.TIMES);
        boolean total = options.getScope() == NodeScope.TOTAL;
        // Component totals are requested only in TOTAL scope; in self scope includeComponent is
        // dropped.
        Totals totals = asyncResult.getTotals(rootNode, includeComponent && total);
        // The limit grows by one per hidden node, for example 3 hidden nodes give 103. Since the
        // limit is part of the cache key, a change in the hidden node count forces a new query.
        // hiddenNodes must not be null.
        int runnableLimit = 100 + hiddenNodes.size();
        CallTreeNode tree = findCached(options, rootNode, includeComponent, runnableLimit, backendFilter);
        if (tree == null)
        {
            ThreadMode threadMode = options.getThreadMode();
            // Async bases query by thread status and the status selector's selection. Other bases
            // pass thread mode, scope, the inverted merged flag, the backend filter and the limit.
            tree = BackgroundTask.runWithProgress(() -> {
                HotSpotQuery query = new HotSpotQuery(sessionModel, profileSource, rootNode);
                if (hotspotBase instanceof AsyncHotSpotsBase)
                {
                    AsyncHotSpotsBase asyncHotSpotsBase = (AsyncHotSpotsBase) hotspotBase;
                    return query.calculateForThreadStatus(totals,
                            asyncHotSpotsBase.getThreadStatus(),
                            asyncHotSpotsBase.getStatusSelector().getSelection());
                }
                else
                {
                    return query.calculate(totals,
                            threadMode, total, !hotspotBase.isMerged(), backendFilter, runnableLimit);
                }
            }, CommonViewsMessages.getString("calculating.hot.spots.label"),
               ProcessFrame.getCurrent());
            // The lookup and the store each take the lock, but the query runs without it, so two
            // callers can both compute; the later store replaces the earlier entry.
            cacheResult(options, rootNode, includeComponent, runnableLimit, backendFilter, tree);
        }

        // totalTime is used only when root nodes, TOTAL scope and components are all requested;
        // any other combination gets the sum that leaves out the suspended call.
        return new HotSpotsPayload(tree, rootNode && total && includeComponent ? totalTime : suspendedTime);
    }

    private synchronized CallTreeNode findCached(Options options, boolean rootNode,
                                                 boolean includeComponent, int runnableLimit,
                                                 ViewFilter backendFilter)
    {
        // A hit needs all five key parts to match; Objects.equals lets a null options or filter
        // match a null cached value.
        if (cachedSuspended == rootNode && cachedAddAsync == includeComponent &&
                Objects.equals(options, cachedOptions) &&
                cachedLimit == runnableLimit &&
                Objects.equals(cachedFilter, backendFilter))
        {
            return cachedTree;
        }

        return null;
    }

    private synchronized void cacheResult(Options options, boolean rootNode,
                                          boolean includeComponent, int runnableLimit,
                                          ViewFilter backendFilter, CallTreeNode node)
    {
        cachedSuspended = rootNode;
        cachedAddAsync = includeComponent;
        cachedOptions = options;
        cachedLimit = runnableLimit;
        cachedFilter = backendFilter;

        cachedTree = node;
    }
}
