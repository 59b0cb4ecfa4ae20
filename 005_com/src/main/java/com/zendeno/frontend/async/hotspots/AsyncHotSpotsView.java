/*
 * Presents async execution hot spots as a merged view that shows only a call tree. The hot spot
 * tree comes from the HotSpotCalculator held as root. It is queried with the value mode and check
 * box states of a HotSpotsAsyncOptions panel, which this view creates as its tree and reads on
 * each computation. populateNode either shows a single total or builds the call tree. When the
 * analysis is collapsible and payload filtering is on, applyFilter can reduce the root to its used
 * payload children.
 */
package com.zendeno.frontend.async.hotspots;

import com.zendeno.core.model.CallTreeNode2;
import com.zendeno.core.tree.NodeHolder;
import com.zendeno.core.tree.PayloadNode;
import com.zendeno.core.execution.ExecutionSiteNode;
import com.zendeno.core.tree.UsedPayloadPredicate;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.sections.AbstractSection;
import com.zendeno.frontend.bookmarks.CommonMessages;
import com.zendeno.frontend.analysis.views.HotSpotCalculator;
import com.zendeno.frontend.analysis.views.HotSpotCalculator.HotSpotResult;
import com.zendeno.frontend.analysis.views.NodeAction;
import com.zendeno.frontend.analysis.views.TreeNodeItem;
import com.zendeno.frontend.calltree2.HotSpotConfig;
import com.zendeno.frontend.calltree2.SummationMode;
import com.zendeno.frontend.calltree2.ThreadTreeBuilder;
import com.zendeno.frontend.calltree2.ThreadTreeModel;

import java.util.Iterator;

public class AsyncHotSpotsView extends AsyncViewBase {
    public AsyncHotSpotsView(AbstractSection section, TreeNodeItem item, NodeAction action) {
        super(section, item, action);
        setTitle(CommonMessages.getString("async.hot.spots.view.title"));
    }

    protected HotSpotsAsyncOptions createOptionsPanel() {
        return new HotSpotsAsyncOptions((FrontendContext) getContext(), getCallTreeView(), this);
    }

    @Override
    protected CallTreeNode2 applyFilter(CallTreeNode2 root) {
        if (getAnalysis().isCollapsible() && isPayloadFilter()) {
            // The view itself is passed as the predicate that decides which payloads count as
            // used.
            return filterUsedPayloads(root, this);
        } else {
            return super.applyFilter(root);
        }
    }

    /**
     * Filters the children nodes with a custom filter.
     *
     * @param tree          the existing tree
     * @param payloadFilter the custom filter
     * @return a new tree containing only the matching nodes
     */
    public static CallTreeNode2 filterUsedPayloads(CallTreeNode2 tree, UsedPayloadPredicate payloadFilter) {
        // A fresh root collects the kept nodes. Only direct children are tested, so non-payload
        // children and everything beneath rejected payloads are dropped. An empty tree, or one
        // with no match, yields a childless root.
        ExecutionSiteNode root = new ExecutionSiteNode(0L, (short) 0);
        Iterator iterator = tree.childIterator();
        while (iterator.hasNext()) {
            CallTreeNode2 child = (CallTreeNode2) iterator.next();
            if (child instanceof PayloadNode &&
                    payloadFilter.isUsedPayload(((PayloadNode) child).getPayload())) {
                root.appendChild(child);
            }
        }
        return root;
    }

    /**
     * @return a call tree containing only the hotspot records
     */
    protected CallTreeNode2 getHotSpotNode(HotSpotCalculator root) {
        // The calculator argument is not consulted. The result is recomputed from getRoot on every
        // call with the current panel settings.
        return computeHotSpotResult().getResult();
    }

    @Override
    protected String getSummaryText() {
        HotSpotsAsyncOptions options = (HotSpotsAsyncOptions) getOptionsPanel();
        // Without an options panel the summary is the empty string.
        if (options != null) {
            return options.getValueSelectorText();
        }
        return "";
    }

    @Override
    public boolean isMergedView() {
        return true;
    }

    @Override
    protected boolean isHotSpotMode() {
        return true;
    }

    @Override
    public boolean isCallTreeOnly() {
        return true;
    }

    @Override
    protected void populateNode(ThreadTreeModel target, ThreadTreeBuilder builder) {
        HotSpotResult result = computeHotSpotResult();
        long total = result.getTotal();
        // Outside TOTAL summation, the builder's filtered total is subtracted from the hot spot
        // total: 1000 minus 200 filtered gives 800. In TOTAL mode, or without a builder, the full
        // total is kept.
        if (builder != null && isNotTotalMode()) {
            total -= builder.getFilteredTotal();
        }
        if (isSingleMode()) {
            // Single mode shows only the possibly reduced total. Otherwise the call tree is built
            // and the computed total is not used.
            target.setTimeValue(total);
            populateTotal(target);
        } else {
            populateCallTree(target, builder);
        }
    }

    private boolean isNotTotalMode() {
        // Unlike getSummaryText, this expects the options panel to exist. A null value mode counts
        // as not total.
        HotSpotsAsyncOptions options = (HotSpotsAsyncOptions) getOptionsPanel();
        HotSpotConfig mode = options.getValueMode();
        return mode == null || mode.getMode() != SummationMode.TOTAL;
    }

    private HotSpotResult computeHotSpotResult() {
        // Each call queries the calculator anew with the value mode, the add-to-tree and
        // suspended-time selections, the base filters and the tree's sumValues setting, so results
        // follow the current check boxes.
        return ((HotSpotCalculator) getRoot()).getHotSpots(((HotSpotsAsyncOptions) getOptionsPanel()).getValueMode(),
                isAddToTree(), ((HotSpotsAsyncOptions) getOptionsPanel()).isSuspendedTimeSelected(),
                getFilterContext().getBaseFilter().getFilters(), getTree().sumValues());
    }

    @Override
    protected CallTreeNode2 getRootNode(NodeHolder root) {
        return getHotSpotNode((HotSpotCalculator) root);
    }

    @Override
    protected BacktraceSubview createTree() {
        // The options panel doubles as the subview returned as the tree.
        return createOptionsPanel();
    }
}
