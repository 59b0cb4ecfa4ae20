/*
 * Header menu for the thread tree that puts the owning view's status column item ahead of the
 * inherited entries when the view has an extra column, with a separator one step after it at
 * PRIORITY_NORMAL + 91.
 */
package com.zendeno.frontend.threadtree;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.views.cpu.calltree.CallTreeHeaderMenu;

public class ThreadTreeColumns extends CallTreeHeaderMenu {

    public ThreadTreeColumns(ThreadTree tree) {
        super(tree);
    }

    @Override
    protected void fillHeaderMenu(MenuBuilder panels) {
        AbstractTimeView view = (AbstractTimeView) getTreeController().getOwnerView();
        if (view.hasExtraColumn()) {
            panels.add(view.getStatusColumnItem(), MenuBuilder.PRIORITY_NORMAL + 90);
            panels.addSeparator(Integer.valueOf(MenuBuilder.PRIORITY_NORMAL + 90 + 1));
        }

        super.fillHeaderMenu(panels);
    }
}
