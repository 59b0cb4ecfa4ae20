/*
 * Double-clicking a non-category tree row selects that row and closes the owner dialog through
 * cancel().
 */
package com.welneria.framework.gui.tree2;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.tree.TreePath;

class DoubleClickListener extends MouseAdapter {
    
    final TreeBrowserPanel owner;
    
    DoubleClickListener(TreeBrowserPanel owner) {
        this.owner = owner;
    }
    
    @Override
    public void mouseClicked(MouseEvent e) {
        // Only a click count of exactly two proceeds.
        if (e.getClickCount() != 2) return;

        TreePath path = owner.tree.getPathForLocation(e.getX(), e.getY());
        // double clicks on category nodes are ignored.
        if (path != null && !(path.getLastPathComponent() instanceof CategoryNode)) {
            // The selection is set first so it is in place when the dialog closes.
            owner.tree.setSelectionPath(path);
            owner.cancel();
        }
    }
}
