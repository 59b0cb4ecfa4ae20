/*
 * Thread tree for a TreeViewBase and its JTree. Its context menu is a CallTreeColumnSet, which
 * adds the view's own context actions.
 */
package com.zendeno.frontend.treeview2;

import com.zendeno.frontend.treeview.TreeContextMenu;

import javax.swing.JTree;

public class CallTreeViewFactory extends com.zendeno.frontend.threadtree.ThreadTree {
    public CallTreeViewFactory(TreeViewBase treeViewBase, JTree jTree) {
        super(treeViewBase, jTree);
    }

    @Override
    protected TreeContextMenu createContextMenu() {
        return new CallTreeColumnSet(this);
    }
}
