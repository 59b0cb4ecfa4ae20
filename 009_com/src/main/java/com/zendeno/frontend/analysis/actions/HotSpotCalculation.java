/*
 * Holds a call tree as an analysis result and computes its hot spots on demand, remembering the
 * last computation. computeHotSpots fills in default options, derives a result limit, and either
 * reuses the cached tree when options, limit and order all match or runs HotSpotCalculator in a
 * background task with a progress title, then stores the new tree. Every answer is wrapped with
 * the key computed once in the constructor.
 */
package com.zendeno.frontend.analysis.actions;

import com.welneria.framework.gui.AppFrame;
import com.welneria.framework.gui.BackgroundTask;
import com.zendeno.core.analysis.AnalysisResult;
import com.zendeno.core.analysis.ResultSettings;
import com.zendeno.core.analysis.hotspots.HotSpotCalculator;
import com.zendeno.core.model.session.SessionListener;
import com.zendeno.core.model.query.Measure;
import com.zendeno.core.heap.CallTreeNode;
import com.zendeno.core.heap.ViewFilter;
import com.zendeno.core.heap.CallTreeRoot;
import com.zendeno.frontend.analysis.view.HotSpotView;
import com.zendeno.frontend.calltree.node.Options;
import com.zendeno.frontend.sections.calltree.node.CalculationMode;
import com.zendeno.frontend.tree.hidden.HiddenNodeKey;
import com.zendeno.frontend.toplevel.common.CommonViewsMessages;

import java.util.List;
import java.util.Objects;

public class HotSpotCalculation extends AnalysisResult {

    private final SessionListener source;
    private final ResultSettings resultSettings;
    private final HotspotBase scope;

    /**
     * Single-entry cache: cachedFilter, cachedLimit and cachedOrder are the inputs that produced
     * cachedHotSpots, and all four are read and written only under the instance lock.
     */
    private CallTreeNode cachedHotSpots;
    private Options cachedFilter;
    private int cachedLimit;
    private ViewFilter cachedOrder = ViewFilter.DEFAULT;

    private final long cacheKey;

    public HotSpotCalculation(CallTreeNode callTree, SessionListener source, ResultSettings resultSettings, HotspotBase scope) {
        super(callTree);
        this.source = source;
        this.resultSettings = resultSettings;
        this.scope = scope;
        this.cacheKey = CachedHotSpotsResult.sumTimes(callTree, null, scope);
    }

    public HotSpotResult computeHotSpots(Options calculationType, List<HiddenNodeKey> restrictedMethods, ViewFilter order) {
        if (calculationType == null) {
            // Null is replaced before the cache lookup, so a null request is cached under the
            // default options.
            calculationType = HotSpotView.createDefaultOptions();
        }
        boolean haveTotals = calculationType.getCalculationMode() == CalculationMode.TOTAL;
        CallTreeRoot heapTree = (CallTreeRoot) getRoot();
        // For example, three restricted methods give a limit of 103 and none give 100; since the
        // limit is at least 100, the initial cachedLimit of 0 never matches and the first call
        // always computes.
        int maxResults = 100 + (restrictedMethods != null? restrictedMethods.size(): 0);
        CallTreeNode hotSpots = cachedResult(calculationType, maxResults, order);
        if (hotSpots == null) {
            Measure measure = calculationType.getMeasure();
            hotSpots = BackgroundTask.execute(()->{
                HotSpotCalculator calculator = new HotSpotCalculator(source, resultSettings, false);
                // When the scope is a CallTreeView the calculation follows its selected node and
                // display selection instead of the measure, totals flag and limit.
                if (scope instanceof CallTreeView) {
                    CallTreeView callTreeView = (CallTreeView) scope;
                    return calculator.calculateFor(heapTree, callTreeView.getSelectedNode(), callTreeView.getDisplay().getSelection());
                } else {
                    return calculator.calculate(heapTree, measure, haveTotals, !scope.isCountBased(), order, maxResults);
                }
            }, CommonViewsMessages.getString("calculating.hot.spots.label"), AppFrame.getMainWindow());
            cacheResult(calculationType, maxResults, order, hotSpots);
        }
        return new HotSpotResult(hotSpots, cacheKey);
    }

    private synchronized CallTreeNode cachedResult(Options calculationType, int limit, ViewFilter order) {
        if (Objects.equals(calculationType, cachedFilter) && cachedLimit == limit && Objects.equals(cachedOrder, order)) {
            return cachedHotSpots;
        } else {
            return null;
        }
    }

    private synchronized void cacheResult(Options calculationType, int limit, ViewFilter order, CallTreeNode hotSpots) {
        cachedFilter = calculationType;
        cachedLimit = limit;
        cachedOrder = order;
        cachedHotSpots = hotSpots;
    }
}
