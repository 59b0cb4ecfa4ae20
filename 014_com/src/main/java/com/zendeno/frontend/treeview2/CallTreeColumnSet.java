/*
 * Builds the call tree's context menu. It adds a separator and the tree view's two context actions
 * at high priority, then the parent builder's items.
 */
package com.zendeno.frontend.treeview2;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.calltree2.ThreadTreeMenuBuilder;

public class CallTreeColumnSet extends ThreadTreeMenuBuilder {
    public CallTreeColumnSet(CallTreeViewFactory callTreeViewFactory) {
        super(callTreeViewFactory);
    }

    @Override
    protected void addMenuItems(MenuBuilder menu) {
        // The cast requires the tree's view to be a TreeViewBase; any other view throws
        // ClassCastException.
        TreeViewBase tree = (TreeViewBase) getTree().getTreeView();

        menu.addSeparator(MenuBuilder.PRIORITY_HIGH);
        menu.addAction(tree.getContextMenuAction(), MenuBuilder.PRIORITY_HIGH);
        menu.addAction(tree.getContextMenuExtraAction(), MenuBuilder.PRIORITY_HIGH);
        super.addMenuItems(menu);
    }
}
