/*
 * Icon with a fixed reported width that draws the wrapped icon at its left and at its right edge,
 * and paints nothing in a dark look and feel while still reporting its size.
 */
package com.welneria.framework.gui.nodes;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

import com.welneria.framework.gui.laf.LafHelper;

public class TiledIcon implements Icon {
    private Icon icon;
    private int width;
    public TiledIcon(Icon icon, int width) {
        this.icon = icon;
        this.width = width;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        if (!LafHelper.isDarkLaf()) {
            icon.paintIcon(c, g, x, y);
            // The right copy ends at the right edge: a width of 40 and a 16-pixel icon place it at
            // x + 24.
            icon.paintIcon(c, g, x + getIconWidth() - icon.getIconWidth(), y);
        }
    }

    @Override
    public int getIconWidth() {
        return width;
    }

    @Override
    public int getIconHeight() {
        return icon.getIconHeight();
    }
}
