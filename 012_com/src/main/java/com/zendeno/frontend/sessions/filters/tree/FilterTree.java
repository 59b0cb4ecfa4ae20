/*
 * Tree for the read-only filter view, with a hidden root, icons from FilterTreeCellRenderer, and
 * an empty model that FilterTreeView replaces before showing.
 */
package com.zendeno.frontend.sessions.filters.tree;

import com.app.core.PlatformInfo;
import com.app.ui.cells.QuickSearchTree;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

public class FilterTree extends QuickSearchTree {
    public FilterTree() {
        super(new DefaultTreeModel(new DefaultMutableTreeNode()));

        if(PlatformInfo.isAquaLookAndFeel()) {
            setHoverEnabled(false);
        } else {
            setHoverDirection(1);
        }

        setRootVisible(false);
        setCellRenderer(new FilterTreeCellRenderer());
    }
}
