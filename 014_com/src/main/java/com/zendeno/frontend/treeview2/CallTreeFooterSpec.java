/*
 * Extends the statistics-row menu. After the parent's items it adds three actions from the tree
 * view and a separator, all at priority PRIORITY_LOW + 20.
 */
package com.zendeno.frontend.treeview2;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.calltree2.StatsRowBuilder;

public class CallTreeFooterSpec extends StatsRowBuilder {
    public CallTreeFooterSpec(TreeViewBase treeViewBase) {
        super(treeViewBase);
    }

    @Override
    protected void addMenuItems(MenuBuilder menuHelper) {
        super.addMenuItems(menuHelper);

        // The cast holds because the constructor only accepts a TreeViewBase.
        TreeViewBase treeViewBase = (TreeViewBase) getTreeView();
        menuHelper.addAction(treeViewBase.getFooterAction(), MenuBuilder.PRIORITY_LOW + 20);
        menuHelper.addAction(treeViewBase.getFooterExtraAction(), MenuBuilder.PRIORITY_LOW + 20);
        menuHelper.addAction(treeViewBase.getTreeActions().getMenuAction(), MenuBuilder.PRIORITY_LOW + 20);
        menuHelper.addSeparator(MenuBuilder.PRIORITY_LOW + 20);
    }
}
