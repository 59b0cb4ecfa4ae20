/*
 * Icon that draws dark gray tree connector lines and paints the owner renderer's real icon beside
 * them. It reads the owner's threadRow, last, continued and icon fields at paint time. Its width
 * is 28 pixels, or 44 for thread rows, and its height follows the renderer's current height.
 */
package com.zendeno.frontend.threads.selector;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

class TreeLinesIcon implements Icon {

    final ThreadCellRenderer owner;

    TreeLinesIcon(ThreadCellRenderer owner) {
        this.owner = owner;
    }

    @Override
    public int getIconWidth() {
        int iconWidth = 28;
        if (owner.threadRow) iconWidth += 16;
        return iconWidth;
    }

    @Override
    public int getIconHeight() {
        return owner.getHeight();
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        // The caller's color is saved here and restored after drawing.
        Color theColor = g.getColor();
        g.setColor(Color.DARK_GRAY);

        // Centers the real icon vertically: a row 20 pixels high with a 16-pixel icon gives 2.
        int iconY = (int) Math.floor(.5 * (getIconHeight() - owner.icon.getIconHeight()));
        // Thread rows take paintGroupLines, and group rows take paintThreadLines.
        if (owner.threadRow) {
            paintGroupLines(c, g, x, y, iconY);
        } else {
            paintThreadLines(c, g, x, y, iconY);
        }

        g.setColor(theColor);
    }

    private void paintGroupLines(Component c, Graphics g, int x, int y, int iconY) {
        // Unless the row is within the final group's range, a vertical line runs the full height
        // at x + 3.
        if (!owner.last) {
            int topY = y;
            int bottomY = y + getIconHeight() - 1;
            int lineY = x + 3;
            g.drawLine(lineY, topY, lineY, bottomY);
        }
        // continued marks a group's last thread, so its connector stops at the middle.
        drawConnector(g, x, y, 19, 9, owner.continued);
        owner.icon.paintIcon(c, g, 28, iconY);
    }

    private void paintThreadLines(Component c, Graphics g, int x, int y, int iconY) {
        drawConnector(g, x, y, 3, 9, owner.last);
        owner.icon.paintIcon(c, g, 12, iconY);
    }

    /**
     * Draws a vertical line from the top down to the middle when isLast is set, and to the bottom
     * otherwise, then a horizontal stub of lineLength from the middle.
     */
    private void drawConnector(Graphics g, int x, int y, int lineHOffset, int lineLength, boolean isLast) {
        int lineX = x + lineHOffset;
        int iconHeight = getIconHeight();
        int midY = y + (int) Math.floor(.5 * iconHeight);
        int bottomY = y + iconHeight - 1;
        g.drawLine(lineX, y, lineX, isLast ? midY : bottomY);
        g.drawLine(lineX, midY, lineX + lineLength, midY);
    }
}
