/*
 * Call-tree panel for hot spot backtraces. It builds a HotSpotBacktraceModel from the controller
 * and wraps it in a HotSpotBacktraceView. When the current view changes, it hands that view to the
 * graph panel's detail view and view registry. updateActions refreshes the current view, if there
 * is one, before the inherited action update.
 */
package com.zendeno.frontend.hotspots;

import com.zendeno.frontend.detail.tree.CallTreeModel;
import com.zendeno.frontend.detail.tree.CallTreePanel;
import com.zendeno.frontend.detail.tree.CallTreeView;

public class HotSpotBacktraceTree extends CallTreePanel {
    public HotSpotBacktraceTree(BaseGraphPanel graphPanel) {
        super(graphPanel);
    }

    public void updateActions() {
        HotSpotBacktraceView backtraceView = getBacktraceView();
        if( backtraceView != null ) {
            backtraceView.refresh();
        }
        super.updateActions();
    }

    protected CallTreeView createView() {
        // The cast holds because createModel below always returns a HotSpotBacktraceModel.
        return new HotSpotBacktraceView( (HotSpotBacktraceModel) createModel() );
    }

    protected CallTreeModel createModel() {
        return new HotSpotBacktraceModel( getController() );
    }

    protected void onViewChanged() {
        BaseGraphPanel graphPanel = (BaseGraphPanel) getController();
        HotSpotBacktraceView view = (HotSpotBacktraceView) getCurrentView();
        graphPanel.getDetailView().setBacktraceView( view );
        graphPanel.getViewRegistry().register( view );
    }

    private HotSpotBacktraceView getBacktraceView() {
        return (HotSpotBacktraceView) getCurrentView();
    }
}
