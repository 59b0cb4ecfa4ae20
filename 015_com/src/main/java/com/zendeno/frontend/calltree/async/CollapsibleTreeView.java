/*
 * Tree view base that uses the result's recursion-collapsed tree as the root when its options
 * panel's collapse box is selected, and the parent's root otherwise. It always reports itself as
 * collapsible.
 */
package com.zendeno.frontend.calltree.async;

import com.zendeno.core.calltree.MergeResult;
import com.zendeno.core.model.CallTree;
import com.zendeno.frontend.views.ViewHost;
import com.zendeno.frontend.analysis.actions.AnalysisAction;
import com.zendeno.frontend.views.calltree.async.actions.AnalysisContext;

public abstract class CollapsibleTreeView<R extends MergeResult,
        D extends CollapseOptionsPanel<R>> extends AbstractTreeView<R, D> {

    public CollapsibleTreeView(ViewHost viewHost, AnalysisAction analysisAction, AnalysisContext dataset) {
        super(viewHost, analysisAction, dataset);
    }

    @Override
    protected CallTree resolveRoot(R result) {
        if (isCollapseSelected()) {
            return result.getRecursionInfo().getCollapsedTree();
        }
        return super.resolveRoot(result);
    }


    @Override
    public boolean isCollapsible() {
        return true;
    }

    protected boolean isCollapseSelected() {
        // The raw cast relies on the panel being a CollapseOptionsPanel, as the class's panel type
        // bound requires.
        return ((CollapseOptionsPanel) getOptionsPanel()).isCollapseSelected();
    }
}
