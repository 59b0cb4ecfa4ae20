/*
 * Context menu for the dominator tree that lists the object actions of an ObjectContextMenu for
 * the page before the generic tree menu items.
 */
package com.zendeno.frontend.dominator;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.treeview.TreeContextMenu;
import com.zendeno.frontend.treeview.TreeNavigator;
import com.zendeno.frontend.j.c.e.f.g.objects.ObjectContextMenu;

public class DominatorExporter extends TreeContextMenu {

    private ObjectContextMenu controller;

    public DominatorExporter(TreeNavigator treePanel) {
        super(treePanel, false);
        // The tree panel's legend is taken to be the BiggestObjectsPage. controller is assigned
        // before buildMenu because addItems delegates to it first.
        BiggestObjectsPage page = (BiggestObjectsPage) treePanel.getLegend();
        controller = new ObjectContextMenu(page);

        buildMenu();
    }

    @Override
    protected void addItems(MenuBuilder mb) {
        controller.addItems(mb);
        super.addItems(mb);
    }

}
