/*
 * Icon that paints nothing and only reports a settable width and height, such as the 16x16
 * prototype IconTextComboBox measures its icon row height with.
 */
package com.sylanex.widgets;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

public class SizedIcon implements Icon {
    private int iconWidth;
    private int iconHeight;

    public SizedIcon(int width, int height) {
        this.iconWidth = width;
        this.iconHeight = height;
    }

    @Override
    public int getIconHeight() { return iconHeight; }
    @Override
    public int getIconWidth() { return iconWidth; }

    public void setIconWidth(int iconWidth) {
        this.iconWidth = iconWidth;
    }
    public void setIconHeight(int iconHeight) {
        this.iconHeight = iconHeight;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {}
}
