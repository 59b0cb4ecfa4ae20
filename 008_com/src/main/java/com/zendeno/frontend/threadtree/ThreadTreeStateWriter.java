/*
 * Adds the thread panel's call-graph action to the menu after the inherited entries, at normal
 * priority plus 40, then moves the builder's order to normal priority plus 51.
 */
package com.zendeno.frontend.threadtree;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.ui.common.treeview.actions.FilterControls;
import com.zendeno.frontend.views.profiling.calltree.CallTreeStateWriter;

public class ThreadTreeStateWriter extends CallTreeStateWriter {

    public ThreadTreeStateWriter(ThreadTreeTimePanel view) {
        super(view);
    }

    @Override
    protected void writeFields(MenuBuilder e) {
        super.writeFields(e);
        FilterControls g = ((ThreadTreeTimePanel) view()).getCallGraphAction();
        // The panel creates this action only in initComponents, so before that the getter returns
        // null and nothing is added.
        if (g != null) {
            e.add(g, MenuBuilder.PRIORITY_NORMAL + 40);
            e.setOrder(MenuBuilder.PRIORITY_NORMAL + 50 + 1);
        }
    }
}
