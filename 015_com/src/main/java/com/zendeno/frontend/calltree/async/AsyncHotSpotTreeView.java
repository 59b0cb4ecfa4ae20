/*
 * Tree view for async hot spots. It builds an AsyncHotSpotOptionsPanel and takes its root, row
 * time and title from that panel's current settings. Whenever it needs metrics, it asks the cached
 * hot spot tree for a result keyed by the panel's hot spot settings, the async and suspended
 * selections, the session's selected filter and the collapse option. When async is enabled and
 * async data exists, filtering keeps only the accepted payload children under a new root.
 */
package com.zendeno.frontend.calltree.async;

import com.zendeno.core.calltree.CallTreeResult;
import com.zendeno.core.calltree.PayloadNode;
import com.zendeno.core.calltree.TreeFilters;
import com.zendeno.core.a.calltree.AsyncTree;
import com.zendeno.core.model.CallTree;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.views.ViewHost;
import com.zendeno.frontend.analysis.actions.AnalysisAction;
import com.zendeno.frontend.views.calltree.async.actions.AnalysisContext;
import com.zendeno.frontend.analysis.actions.CachedHotSpotTree;
import com.zendeno.frontend.calltree.tracking.HotSpotSettings;
import com.zendeno.frontend.calltree.tracking.HotSpotType;
import com.zendeno.frontend.calltree.tracking.ThreadTreeModel;
import com.zendeno.frontend.views.calltree.common.TreeRowValue;

import java.util.Iterator;

public class AsyncHotSpotTreeView extends AbstractSessionTreeView {
    public AsyncHotSpotTreeView(ViewHost viewHost, AnalysisAction action, AnalysisContext dataset) {
        super(viewHost, action, dataset);
        setTitle("Async Hot Spots");
    }

    /**
     * Passes this view so the panel can read the view's options and tree session while it creates
     * its controls.
     */
    protected AsyncHotSpotOptionsPanel createPanel() {
        AsyncHotSpotOptionsPanel options = new AsyncHotSpotOptionsPanel(
                (FrontendContext) getFrontendContext(),
                getCallTreeContext(), this);
        return options;
    }

    @Override
    protected CallTree applyFilter(CallTree callTree) {
        // When both conditions hold, async filtering replaces the inherited filter entirely, with
        // this view acting as the payload filter. Otherwise the parent's filter applies.
        if (getOptions().isAsyncEnabled() && hasAsyncData()) return filterAsyncNodes(callTree, this);
        return super.applyFilter(callTree);
    }

    public static CallTree filterAsyncNodes(CallTree callTree, TreeFilters.PayloadFilter filterProvider) {
        // Collects the children whose payload is accepted by the filter below a single new root
        AsyncTree asyncNode = new AsyncTree(0L, (short) 0);
        // Only direct children are examined. Children that are not PayloadNode instances are
        // dropped, and a tree with no accepted children yields a root with no children.
        Iterator iter = callTree.childIterator();
        while (iter.hasNext()) {
            CallTree kid = (CallTree) iter.next();
            if (kid instanceof PayloadNode) {
                if (filterProvider.isUsedPayload(((PayloadNode) kid).getPayload())) asyncNode.addNode(kid);
            }
        }
        return asyncNode;
    }


    @Override
    protected boolean isAsync() {
        return true;
    }


    @Override
    protected CallTree resolveRoot(CallTreeResult result) {
        // The root comes from getAsyncMetrics, which queries the cached tree with the current
        // panel settings.
        return getAsyncNode((CachedHotSpotTree) result);
    }

    protected CallTree getAsyncNode(CachedHotSpotTree lasts) {
        return getAsyncMetrics().getNode();
    }

    @Override
    protected String getTitle() {
        AsyncHotSpotOptionsPanel optionsPanel = (AsyncHotSpotOptionsPanel) getOptionsPanel();
        // Falls back to an empty title while no options panel exists yet.
        if (optionsPanel != null) return optionsPanel.getHotSpotTitle();
        return "";
    }

    @Override
    public boolean isAsyncOnly() {
        return true;
    }

    @Override
    protected boolean hasAsyncSupport() {
        return true;
    }

    @Override
    protected void fillRow(ThreadTreeModel model, TreeRowValue node) {
        // Worked example: a metrics time of 500 and a node time of 120 give 380 in self-time mode.
        // In TOTAL mode the time stays 500, and a null node leaves it unchanged.
        long time = getAsyncMetrics().getTime();
        if (node != null) {
            if (isSelfTime()) time -= node.getTime();
        }


        // In single-row mode the derived time becomes the model's total samples and a plain row is
        // appended. Otherwise the row is built from the node.
        if (isSingleRow()) {
            model.setTotalSamples(time);
            appendRow(model);
        } else {
            appendRow(model, node);
        }
    }

    private boolean isSelfTime() {
        HotSpotSettings asyncSettings = ((AsyncHotSpotOptionsPanel) getOptionsPanel()).getAsyncSettings();
        // Null settings, meaning hot spots are disabled, count as self time, so only an explicit
        // TOTAL summation keeps totals.
        return asyncSettings == null || asyncSettings.getSummation() != HotSpotType.TOTAL;
    }

    private CachedHotSpotTree.HotSpotResult getAsyncMetrics() {
        // Each call rebuilds the lookup arguments from the current UI state, so resolveRoot and
        // fillRow see changes after a refresh. The casts assume the panel is an
        // AsyncHotSpotOptionsPanel, which createOptionsPanel supplies.
        return ((CachedHotSpotTree) getCachedTree()).getHotSpots(
                ((AsyncHotSpotOptionsPanel)getOptionsPanel()).getAsyncSettings(),
                isSelectionAsync(),
                ((AsyncHotSpotOptionsPanel) getOptionsPanel()).isSuspendedIncluded(),
                getSessionState().getFilterConfig().getSelectedFilter(),
                getCollapseOptions().isCollapseSelected()
        );
    }

    @Override
    protected AbstractOptionsPanel createOptionsPanel() {
        return createPanel();
    }
}
