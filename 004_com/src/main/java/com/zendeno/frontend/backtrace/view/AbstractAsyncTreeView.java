/*
 * Abstract base for the async tree views. It turns off collapsing, compact mode, sorting, resizing
 * and histogram parameters in the inherited analysis view, and it reports itself as an async tree
 * view. Whether async executions are included is taken from the attached AsyncOptionsPanel. The
 * static factory builds filters from the main window's session filter settings and data store
 * resolver.
 */
package com.zendeno.frontend.backtrace.view;

import com.zendeno.core.calltree.FilterProvider;
import com.zendeno.core.calltree.async.AsyncInliner.AsyncTreeResult;
import com.zendeno.core.comm.request.params.HistogramParameter;
import com.zendeno.core.heap2.FrameLocation;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.actions3.AllocationsView;
import com.zendeno.frontend.actions3.AnalysisAction;
import com.zendeno.frontend.actions3.NodeModel;
import com.zendeno.frontend.views.ViewContext;

import java.util.List;

public abstract class AbstractAsyncTreeView<R extends AsyncTreeResult, V extends AsyncOptionsPanel<R>> extends AnalysisView<R, V> {

    /**
     * The lambda reads the session filter settings and resolver only when a filter is created, not
     * when the provider is built. As a result, later changes to the settings affect filters
     * created afterwards.
     */
    public static FilterProvider createFilterFactory(MainWindow mainFrame) {
        return b -> {
            return mainFrame.getSessionConf().getFilterSettings().createFilter(b, mainFrame.getDataStore().getResolver());
        };
    }

    public AbstractAsyncTreeView(ViewContext b, AnalysisAction createAction, NodeModel model) {
        super(b, createAction, model);
    }

    @Override
    protected boolean supportsCollapse() {
        return false;
    }

    @Override
    public boolean isCompact() {
        return false;
    }

    @Override
    public boolean isAllowSort() {
        return false;
    }

    @Override
    public boolean isAllowResize() {
        return false;
    }

    @Override
    public HistogramParameter createHistogramParameter(AllocationsView allocationsView, List<FrameLocation> list) {
        return null;
    }

    @Override
    protected boolean includeAsyncExecutions() {
        // The cast assumes the tree view is an AsyncOptionsPanel. isAddAsyncEnabled returns true
        // whenever the add-async check box is hidden.
        return ((AsyncOptionsPanel)getTreeView()).isAddAsyncEnabled();
    }

    @Override
    public boolean isAsyncTreeView() {
        return true;
    }
}
