/*
 * Menu details for the thread tree view that put the panel's call-graph action at the view
 * position first, then advance the index past it before the inherited entries.
 */
package com.zendeno.frontend.threadtree;

import com.zendeno.frontend.views.profiling.calltree.ShapeBase;
import com.shared.lib.gui.actions.MenuBuilder;

public class ThreadTreeNode extends ShapeBase {
    public ThreadTreeNode(ThreadTreeView owner) {
        super(owner);
    }

    @Override
    protected void writeFields(MenuBuilder e) {
        e.add(((ThreadTreeTimePanel) view().getPanel()).getCallGraphAction(), MenuBuilder.VIEW_POSITION);
        e.setIndex(MenuBuilder.VIEW_POSITION + 1);
        super.writeFields(e);
    }
}
