/*
 * Thread tree view for the call tree. It replaces the summary renderer with a
 * CallTreeSummaryRenderer built around this component, so the renderer can reach the call tree
 * view.
 */
package com.zendeno.frontend.calltree;

import com.zendeno.frontend.display.base.summary.SummaryRendererBase;
import com.zendeno.frontend.threadtree.ThreadTreeView;

import javax.swing.JTree;

public class CallTreeComponent extends ThreadTreeView {
    public CallTreeComponent(CallTreeViewBase view, JTree tree) {
        super(view, tree);
    }

    @Override
    protected SummaryRendererBase createModel() {
        return new CallTreeSummaryRenderer(this);
    }
}
