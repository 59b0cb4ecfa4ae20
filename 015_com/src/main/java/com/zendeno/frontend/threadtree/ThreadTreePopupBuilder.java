/*
 * Builds a tree's context menu. When the owning view has a thread status selector, the menu starts
 * with the thread status action and a separator, followed by the inherited items.
 */
package com.zendeno.frontend.threadtree;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.views.calltree.tracking.TreePopupBuilder;

public class ThreadTreePopupBuilder extends TreePopupBuilder {

    public ThreadTreePopupBuilder(ThreadTreeController treeController) {
        super(treeController);
    }

    @Override
    protected void addItems(MenuBuilder m) {
        // The cast requires the controller's owner view to be a CpuTreeView.
        CpuTreeView treeView = (CpuTreeView) getController().getOwnerView();
        if (treeView.hasThreadStatusSelector()) {
            m.add(treeView.getThreadStatusAction(), MenuBuilder.PRIMARY);
            // The separator goes at PRIMARY + 1, so it sits after the thread status action.
            m.addSeparator(MenuBuilder.PRIMARY + 1);
        }
        super.addItems(m);
    }
}
