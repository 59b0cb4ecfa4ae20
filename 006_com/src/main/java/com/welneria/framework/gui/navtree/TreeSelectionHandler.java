/*
 * Handles selection changes in a ViewSelectorTree by keeping only one branch open and asking the
 * view selector to show the chosen item. Selecting a node under the empty parent collapses the top
 * level. If that node is collapsed and not a leaf, it is expanded and the selection moves to its
 * remembered child, or its first child. Any other node collapses the other branches around its
 * top-level ancestor when it is not expanded.
 */
package com.welneria.framework.gui.navtree;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

class TreeSelectionHandler implements TreeSelectionListener {
    ViewSelectorTree tree;

    TreeSelectionHandler(ViewSelectorTree tree) {
        this.tree = tree;
    }

    public void valueChanged(TreeSelectionEvent e) {
        TreePath path = e.getPath();

        // NavTreeRowHelper ignores mouse presses while this flag is true; it is set before the
        // nested setSelectionPath below.
        tree.suppressMouseSelection = true;

        ViewItemNode viewItem = (ViewItemNode) path.getLastPathComponent();
        if (viewItem.hasEmptyParent()) {
            tree.collapseTopLevel();

            if (!tree.isExpanded(path) && !viewItem.isLeaf()) {
                tree.expandPath(path);

                ViewItemNode child = (ViewItemNode) tree.nodeCache.get(viewItem);
                if (child == null) {
                    child = (ViewItemNode) viewItem.getFirstChild();
                }
                
                // This re-enters valueChanged for the child path before the current call returns.
                tree.setSelectionPath(path.pathByAddingChild(child));
                
                viewItem = child;
            }
        }
        
        else {
            if (!tree.isExpanded(path)) {
                tree.collapseSiblings((ViewItemNode) path.getPathComponent(1));
            }
        }

        // Records the last chosen node for its parent; the top-level branch above reads this back
        // to reselect that child.
        tree.nodeCache.put(viewItem.getParentNode(), viewItem);
        tree.viewSelector.showItem(tree.resolveItem(viewItem));
    }
}
