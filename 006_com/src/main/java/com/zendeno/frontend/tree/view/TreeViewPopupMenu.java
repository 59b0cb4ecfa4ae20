/*
 * Builds the panel's context menu from the panel's actions and from items supplied by the owning
 * view. The public constructor always calls initialize, while the protected one lets a subclass
 * pass false and skip it. The treeView field is assigned before initialize is called, so anything
 * initialize runs can already reach the panel.
 */
package com.zendeno.frontend.tree.view;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.export.BaseMenu;
import com.zendeno.frontend.tree.AbstractTreeView;

public class TreeViewPopupMenu extends BaseMenu {
    private TreeViewPanel treeView;

    public TreeViewPopupMenu(TreeViewPanel treeView) {
        this(treeView, true);
    }

    protected TreeViewPopupMenu(TreeViewPanel treeView, boolean buildMenu) {
        this.treeView = treeView;
        if (buildMenu) initialize();
    }

    protected TreeViewPanel getTreeView() {
        return treeView;
    }

    @Override
    protected void populate(MenuBuilder menuBuilder) {
        final AbstractTreeView owner = treeView.getOwner();
        // The first group holds the three panel actions, then the view's legend item between
        // separators. The low group holds the export entry and the last group the session's
        // view-menu action, each placed after its own separator.
        menuBuilder.addAction(treeView.getExpandMultipleAction(), MenuBuilder.PRIORITY_FIRST);
        menuBuilder.addAction(treeView.getShowDetailsAction(), MenuBuilder.PRIORITY_FIRST);
        menuBuilder.addAction(treeView.getShowAction(), MenuBuilder.PRIORITY_FIRST);
        menuBuilder.addSeparator(MenuBuilder.PRIORITY_FIRST);
        menuBuilder.addItem(owner.getTreeMapLegend(), MenuBuilder.PRIORITY_FIRST);
        menuBuilder.addSeparator(MenuBuilder.PRIORITY_FIRST);
        menuBuilder.addSeparator(MenuBuilder.PRIORITY_LOW);
        menuBuilder.addAction(owner.getExportPanel(), MenuBuilder.PRIORITY_LOW);
        menuBuilder.addSeparator(MenuBuilder.PRIORITY_LAST);
        menuBuilder.addAction(owner.getSession().getViewMenuAction(), MenuBuilder.PRIORITY_LAST);
    }
}
