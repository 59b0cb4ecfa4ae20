/*
 * Adds thread and thread status details to a printed summary. A break, then the view's thread
 * description and status description, go in before whatever the base summary adds. The view comes
 * from the tree and is cast to CallTreeViewBase.
 */
package com.zendeno.frontend.calltree;

import com.welneria.framework.gui.print.ContentElement;
import com.zendeno.frontend.views.toolbar.tree.ActionMenuItem;

public class CallTreeSummaryRenderer extends ActionMenuItem {
    public CallTreeSummaryRenderer(CallTreeComponent tree) {
        super(tree);
    }

    @Override
    protected void renderSummary(ContentElement summary) {
        CallTreeViewBase view = (CallTreeViewBase) getTree().getView();
        summary.addBreak(ContentElement.SUMMARY);
        summary.add(view.getThreadDescription(), ContentElement.SUMMARY);
        summary.add(view.getStatusDescription(), ContentElement.SUMMARY);
        super.renderSummary(summary);
    }
}
