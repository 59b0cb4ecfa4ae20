/*
 * Tracks which wizard tree node is under the mouse, storing it in the tree's hoveredNode. The tree
 * is repainted only when that node changes, and moving over empty space clears the hover.
 */
package com.welneria.framework.wizard;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.tree.TreePath;

class WizardTreeMotionListener extends MouseMotionAdapter {
    final WizardTree tree;

    WizardTreeMotionListener(WizardTree tree) {
        this.tree = tree;
    }

    public void mouseMoved(MouseEvent e) {
        TreePath path = tree.getPathForLocation(e.getX(), e.getY());
        if (path != null) {
            WizardTreeNode node = (WizardTreeNode) path.getLastPathComponent();
            if (node != tree.hoveredNode) {
                tree.hoveredNode = node;
                tree.repaint();
            }
        }
        else {
            tree.clearHover();
        }
    }
}
