/*
 * Lays several icons side by side as one icon, left to right from x and top-aligned at y. Its size
 * is the sum of the widths and the tallest height, computed when setIcons runs: icons of 16x16 and
 * 24x20 give 40x20.
 */
package com.welneria.framework.gui;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

public class IconRow2 implements Icon {
    
    private Icon[] icons;
    private int width;
    private int height;
    
    public IconRow2() {
    }
    
    public IconRow2(final Icon[] icons) {
        setIcons(icons);
    }
    
    public void setIcons(final Icon[] icons) {
        this.icons = icons;
        width = 0;
        height = 0;
        
        for (final Icon icon : icons) {
            width += icon.getIconWidth();
            height = Math.max(height, icon.getIconHeight());
        }
    }
    
    public Icon[] getIcons() {
        return icons;
    }
    
    public int getIconHeight() {
        return height;
    }
    
    public int getIconWidth() {
        return width;
    }
    
    public void paintIcon(final Component c, final Graphics g, final int x, final int y) {
        int dx = x;
        for (int i = 0; i < icons.length; ++i) {
            icons[i].paintIcon(c, g, dx, y);
            // Each icon starts where the previous one ended, using that icon's current width.
            dx += icons[i].getIconWidth();
        }
    }
}
