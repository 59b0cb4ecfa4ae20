/*
 * Aggregated async hot spots view. Its displayed frame and its tree map total both come from the
 * root HotSpotCalculator's getHotSpots. That call receives the options panel's selected mode, the
 * add-async and show-suspended flags, the selected thread ids and the toolbar thread state. For
 * payload-based analyses in payload mode, the source is first reduced to async nodes whose payload
 * is in use. The options panel is created anew each time getCurrentSettings is called.
 */
package com.zendeno.frontend.backtrace.view;

import com.zendeno.core.calltree.AsyncNodeImpl;
import com.zendeno.core.calltree.CallTreeBase;
import com.zendeno.core.calltree.PayloadFilter;
import com.zendeno.core.calltree.async.AsyncTree;
import com.zendeno.core.heap2.CallTreeNode2;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.actions3.AnalysisAction;
import com.zendeno.frontend.actions3.HotSpotCalculator;
import com.zendeno.frontend.actions3.NodeModel;
import com.zendeno.frontend.calltree2.HotSpotConfig;
import com.zendeno.frontend.calltree2.SummationMode;
import com.zendeno.frontend.calltree2.ThreadTreeBuilder;
import com.zendeno.frontend.calltree2.ThreadTreeModel;
import com.zendeno.frontend.views.ViewContext;

import java.util.Iterator;

public class AsyncHotSpotsView extends AbstractAsyncTreeView {

    public AsyncHotSpotsView(ViewContext b, AnalysisAction createAction, NodeModel model) {
        super(b, createAction, model);

        setTitle(FrontendMessages.getMessage("async.hot.spots.view.title"));
    }

    protected AsyncHotSpotsOptionsPanel scrollToPendingSelection() {
        // Builds a fresh panel on every call, bound to this view and the current tree settings;
        // the owner window is cast to MainWindow.
        return new AsyncHotSpotsOptionsPanel(((MainWindow)getOwnerWindow()), getTreeSettings(), this);
    }

    @Override
    protected CallTreeNode2 prepareDataSource(CallTreeNode2 source) {
        // Payload filtering applies only when the analysis is payload-based and the view is in
        // payload mode. Otherwise the inherited preparation runs.
        if (getAnalysis().isPayloadBased() && isPayloadMode()) {
            return filterUsedPayloads(source, this);
        }

        return super.prepareDataSource(source);
    }

    // keeps only the async nodes of the source whose payload is in use
    public static CallTreeNode2 filterUsedPayloads(CallTreeNode2 source, PayloadFilter.PayloadPredicate pred) {
        // Only direct children of the source are examined, and deeper levels are not visited.
        // Children that are not AsyncNodeImpl are dropped, and the kept children are added to a
        // new AsyncTree.
        AsyncTree tree = new AsyncTree(0L, (short)0);
        Iterator<CallTreeNode2> i = source.childIterator();
        while (i.hasNext()) {
            CallTreeNode2 child = i.next();
            if (child instanceof AsyncNodeImpl && pred.isUsedPayload(((AsyncNodeImpl)child).getPayload())) {
                tree.addChild(child);
            }
        }

        return tree;
    }

    protected CallTreeNode2 getAggregateNode(HotSpotCalculator analysisRoot) {
        // The tree comes from a fresh hot-spot computation based on the current panel and toolbar
        // state, not from the passed root.
        HotSpotCalculator.HotSpotResult result = computeHotSpotResult();
        return result.getTree();
    }

    @Override
    protected String getHeaderText() {
        AsyncHotSpotsOptionsPanel v = (AsyncHotSpotsOptionsPanel)getTreeView();
        // The header is empty until the options panel exists.
        return v != null ? v.getModeLabel() : "";
    }

    @Override
    public boolean isAggregatedView() {
        return true;
    }

    @Override
    protected boolean updateActionsEnabled() {
        return true;
    }

    @Override
    protected void onTreeMapCreated(ThreadTreeModel treeMap, ThreadTreeBuilder builder) {
        HotSpotCalculator.HotSpotResult result = computeHotSpotResult();
        long totalValue = result.getTime();
        // In self mode, the builder's total is subtracted. For example, a result time of 1000 with
        // a builder total of 400 gives a tree map total of 600; in total mode it stays 1000.
        if (builder != null && isSelfMode()) {
            totalValue -= builder.getTotalValue();
        }

        // With multiple selection, the computed total is set and the map updated. Otherwise the
        // map is merged with the builder, and the computed total is not applied.
        if (isMultiSelect2()) {
            treeMap.setTotal(totalValue);
            updateTreeMap(treeMap);
        }
        else {
            mergeTreeMap(treeMap, builder);
        }
    }

    private boolean isSelfMode() {
        HotSpotConfig s = ((AsyncHotSpotsOptionsPanel)getTreeView()).getSelectedMode();
        // A null mode, meaning no mode selection, counts as self mode.
        return s == null || s.getMode() != SummationMode.TOTAL;
    }

    private HotSpotCalculator.HotSpotResult computeHotSpotResult() {
        // Each call recomputes the hot spots. getAggregateNode and onTreeMapCreated therefore run
        // separate computations from the same current settings.
        HotSpotCalculator root = (HotSpotCalculator)getRoot2();
        return root.getHotSpots(((AsyncHotSpotsOptionsPanel)getTreeView()).getSelectedMode(), includeAsyncExecutions(),
                ((AsyncHotSpotsOptionsPanel)getTreeView()).isShowSuspendedSelected(), getThreadSelector().getSelection().getThreadIds(), getToolbar().getThreadState());
    }

    @Override
    public boolean isFilterEnabled() {
        return true;
    }

    @Override
    protected CallTreeNode2 buildFrame(CallTreeBase root) {
        return getAggregateNode((HotSpotCalculator)root);
    }

    @Override
    protected TitledNodePanel getCurrentSettings() {
        return  scrollToPendingSelection();
    }
}
