/*
 * Paints the bar for a BarCellRenderer cell from the renderer's package-visible fields, which it
 * reads again on each call. It must therefore be painted right after renderCell has set barWidth,
 * barIndent and the colors for the current cell.
 */
package com.zendeno.frontend.i.a.table;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.Icon;

class BarIcon implements Icon {
    final BarCellRenderer owner;

    BarIcon(BarCellRenderer owner) {
        this.owner = owner;
    }

    @Override
    public int getIconWidth() {
        return owner.barWidth;
    }

    @Override
    public int getIconHeight() {
        return owner.maxBarWidth;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        // indent per nesting level
        int indent = owner.barIndent * 5;
        // The bar moves right by five pixels per nesting level. The rectangle is shortened by the
        // same amount because renderCell added that indent to barWidth.
        x += indent;

        Graphics2D g2d = (Graphics2D) g;
        g2d.setColor(owner.barColor);
        g2d.fillRect(x, y, getIconWidth() - indent, getIconHeight());

        long itemSize = owner.barData.getTotal();
        long newValue = owner.barData.getValue();
        if (itemSize > 0) {
            // fill the share of the total in the bar
            int iconWidth = Math.min(owner.barWidth, (int) (1f * itemSize / newValue * owner.barWidth));
            if (iconWidth > 0) {
                g2d.setColor(owner.fillColor);
                g2d.fillRect(x, y, iconWidth, getIconHeight());
            }
        }
    }
}
