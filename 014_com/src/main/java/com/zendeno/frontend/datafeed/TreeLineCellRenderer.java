/*
 * List cell renderer for the data feed combo box that puts a tree-branch icon before each real
 * item. The lastChild flag is shared state that DataFeedModel.itemAt sets on each fetch. The
 * branch drawn therefore follows the index most recently fetched through the model.
 */
package com.zendeno.frontend.datafeed;

import com.welneria.framework.gui.BlankIcon;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JList;

public class TreeLineCellRenderer extends DefaultListCellRenderer {

    private boolean lastChild = false;
    private TreeLineIcon treeLineIcon;
    private Icon emptyIcon = new BlankIcon(0, 0);

    public TreeLineCellRenderer() {
        treeLineIcon = new TreeLineIcon();
    }

    public void setLastChild(boolean lastChild) {
        this.lastChild = lastChild;
    }

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        if (list != null) {
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        }

        // Index -1 is the combo box's closed display cell; that cell, null values and placeholder
        // items get the blank icon, and all others get the branch. Non-null values must be
        // DataFeedItem instances.
        if (index < 0 || value == null || ((DataFeedPanel.DataFeedItem)value).isPlaceholder()) {
            setIcon(emptyIcon);
        } else {
            setIcon(treeLineIcon);
        }

        return this;
    }

    private class TreeLineIcon implements Icon {

        private static final int indent = 8;
        private static final int branchLength = 8;

        @Override
        public int getIconWidth() {
            // 2 * 8 = 16 pixels, plus the blank icon's width.
            return indent * 2 + emptyIcon.getIconWidth();
        }

        @Override
        public int getIconHeight() {
            // Matches the renderer's current height, so the vertical line spans the whole cell.
            return TreeLineCellRenderer.this.getHeight();
        }

        @Override
        public void paintIcon(Component component, Graphics g, int x, int y) {
            Color oldColor = g.getColor();
            g.setColor(Color.DARK_GRAY);
            int iconY = (int) Math.floor(0.5 * (getIconHeight() - emptyIcon.getIconHeight()));
            drawBranch(g, x, y);
            emptyIcon.paintIcon(component, g, indent * 2, iconY);
            g.setColor(oldColor);
        }

        private void drawBranch(Graphics g, int x, int y) {
            int lineX = x + indent;
            int height = getIconHeight();
            int middle = y + (int) Math.floor(0.5 * height);
            // With height 20 and y 0, middle is 10: a last child's line stops at 10 and forms an
            // L, while other rows run to 19 to join the next row. The horizontal branch is 8
            // pixels long.
            g.drawLine(lineX, y, lineX, lastChild ? middle : y + height - 1);
            g.drawLine(lineX, middle, lineX + branchLength, middle);
        }
        
    }
    
}
