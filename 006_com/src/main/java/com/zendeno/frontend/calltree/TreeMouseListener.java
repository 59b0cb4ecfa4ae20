/*
 * Forwards mouse events on the comparison tree to its view: press, release and single clicks go to
 * popup handling, and a double-click hands the selected node to the view's node-changed handler.
 */
package com.zendeno.frontend.calltree;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

class TreeMouseListener extends MouseAdapter {
    final ComparisonTreeView view;

    TreeMouseListener(ComparisonTreeView view) {
        this.view = view;
    }

    @Override
    public void mousePressed(MouseEvent event) {
        view.handleMouse(event);
    }

    @Override
    public void mouseReleased(MouseEvent event) {
        view.handleMouse(event);
    }

    @Override
    public void mouseClicked(MouseEvent event) {
        // The double-click acts on the current selection, not the clicked location, and does
        // nothing when no node is selected.
        if (event.getClickCount() == 2) {
            TreePath selectionPath = view.tree.getSelectionPath();
            if (selectionPath != null) {
                view.onNodeChanged((DefaultMutableTreeNode) selectionPath.getLastPathComponent());
            }
        } else {
            view.handleMouse(event);
        }
    }
}
