/*
 * Extends the printed header of a thread tree. After the base header, it adds the thread chooser,
 * the thread status chooser and the aggregation selection text to the header area, then a break,
 * so the printout records which thread, status and aggregation produced the tree.
 */
package com.zendeno.frontend.calltree;

import com.welneria.framework.gui.print.ContentElement;
import com.zendeno.frontend.calltree2.ThreadTreeColumns;

public class CallTreePrinter extends ThreadTreeColumns {
    public CallTreePrinter(CallTreeViewBase tree) {
        super(tree);
    }

    @Override
    protected void renderHeader(ContentElement header) {
        super.renderHeader(header);
        CallTreeViewBase view = (CallTreeViewBase) getView();
        header.add(view.getThreadChooser(), ContentElement.HEADER);
        header.add(view.getThreadStatusChooser(), ContentElement.HEADER);
        header.add(view.getAggregationChooser().getSelectionText(), ContentElement.HEADER);
        header.addBreak( ContentElement.HEADER);
    }
}
