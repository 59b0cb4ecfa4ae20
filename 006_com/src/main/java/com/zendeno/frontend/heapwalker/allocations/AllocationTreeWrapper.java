/*
 * Tree panel for an AllocationTreeView whose popup menu is an AllocationNodeModel, so the
 * allocation tree's context menu offers the use action first.
 */
package com.zendeno.frontend.heapwalker.allocations;

import com.zendeno.frontend.tree.view.TreeViewPopupMenu;
import com.zendeno.frontend.tree.view.TreeViewPanel;

import javax.swing.JTree;

public class AllocationTreeWrapper extends TreeViewPanel {
    public AllocationTreeWrapper(AllocationTreeView owner, JTree tree) {
        super(owner, tree);
    }

    @Override
    protected TreeViewPopupMenu createPopupMenu() {
        return new AllocationNodeModel(this);
    }
}
