/*
 * Paints the tree connector in front of ordinary feed rows: a vertical line and a horizontal tick
 * at mid-height, then the renderer's blank icon. When the renderer's lastItem flag is set, the
 * vertical line stops at the middle and forms an elbow; otherwise it runs the full height.
 */
package com.zendeno.frontend.i.windows;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

class TreeLineIcon implements Icon
{
    private static final int LINE_OFFSET = 8;
    private static final int LINE_LENGTH = 8;
    final TreeLineListCellRenderer renderer;

    TreeLineIcon(TreeLineListCellRenderer renderer)
    {
        this.renderer = renderer;
    }

    public int getIconWidth()
    {
        // 8 pixels of indent plus an 8 pixel tick plus the blank icon's width; for example, a
        // blank icon 16 wide gives 32.
        return LINE_OFFSET + LINE_LENGTH + renderer.blankIcon.getIconWidth();
    }

    public int getIconHeight()
    {
        // Uses the renderer's current height, so the lines span the whole row.
        return renderer.getHeight();
    }

    public void paintIcon(final Component c, final Graphics g, final int x, final int y)
    {
        final Color old = g.getColor();

        g.setColor(Color.DARK_GRAY);
        int blankOffset = (int) Math.floor(0.5 * (getIconHeight() - renderer.blankIcon.getIconHeight()));
        drawTreeLines(g, x, y);
        renderer.blankIcon.paintIcon(c, g, LINE_OFFSET + LINE_LENGTH, blankOffset);

        g.setColor(old);
    }

    private void drawTreeLines(Graphics g, int x, int y)
    {
        int verticalLineOffset = x + LINE_OFFSET;
        int iconHeight = getIconHeight();
        int middle = (int) Math.floor(0.5 * iconHeight);
        // Example: a height of 20 gives middle 10; on the last row the line runs from y to y+10,
        // on other rows from y to y+19.
        g.drawLine(verticalLineOffset, y, verticalLineOffset, y + (renderer.lastItem ? middle : iconHeight - 1));
        g.drawLine(verticalLineOffset, y + middle, verticalLineOffset + LINE_LENGTH, y + middle);
    }
}
