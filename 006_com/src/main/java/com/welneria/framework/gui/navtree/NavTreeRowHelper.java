/*
 * Adapts the JIDE navigation tree helper to a ViewSelectorTree. Mouse presses are ignored while
 * the tree's suppressMouseSelection flag is set. Points over expanded nodes that have children
 * count as no row. Selected rows are drawn in the rollover style on Windows, and every row
 * rectangle is shrunk to fit inside the tree's border.
 */
package com.welneria.framework.gui.navtree;

import com.welneria.framework.gui.SwingUtils;
import com.jidesoft.navigation.NavigationTree;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.tree.TreePath;

class NavTreeRowHelper extends NavigationTree.NavigationTreeHelper {
    ViewSelectorTree tree;

    NavTreeRowHelper(ViewSelectorTree tree) {
        super(tree);
        this.tree = tree;
    }
    
    public void mousePressed(MouseEvent event) {
        if (!tree.suppressMouseSelection) {
            super.mousePressed(event);
        }
    }
    
    /**
     * Returning -1 makes a point over an expanded parent count as empty space, so callers find no
     * row there.
     */
    public int rowAtPoint(Point p) {
        int rowAtPoint = super.rowAtPoint(p);
        TreePath path = tree.getPathForRow(rowAtPoint);

        if (tree.isExpandedWithChildren(path)) {
            return -1;
        } 

        return rowAtPoint;
    }

    protected void paintSelectedRow(Graphics g, JComponent c, int row) {
        if (SwingUtils.isWindows()) {
            super.paintRolloverRow(g, c, row);
        }
        else {
            super.paintSelectedRow(g, c, row);
        }
    }

    /**
     * Uses the tree's standard selection background when the navigation-specific key is unset; the
     * result is still null if neither key is defined.
     */
    protected Color getSelectionColor(JComponent c) {
        Color color = UIManager.getColor("NavigationComponent.selectionBackground");
        if (color == null) {
            color = UIManager.getColor("Tree.selectionBackground");
        }
        return color;
    }

    /**
     * Moves each row inside the left and right border insets and trims 2 pixels from top and
     * bottom. Example: with insets of 5 on each side, a row at x=0, width 200, height 24 becomes
     * x=5, width 190, y+2, height 20.
     */
    public Rectangle getRowBounds(int row) {
        Rectangle r = super.getRowBounds(row);
        Insets insets = tree.getBorder().getBorderInsets(tree);
        r.x += insets.left;
        r.width -= (insets.left + insets.right);
        r.y += 2;
        r.height -= 4;
        return r;
    }
}
