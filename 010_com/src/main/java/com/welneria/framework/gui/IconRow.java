/*
 * Lays several icons side by side as one icon: the width is their sum, the height is the tallest
 * one, and each icon is painted from the shared top edge, left to right. getIconTargets exposes
 * one slot per array index, and each slot reads and writes that array directly.
 */
package com.welneria.framework.gui;

import java.awt.Component;
import java.awt.Graphics;
import java.util.stream.IntStream;

import javax.swing.Icon;

public class IconRow implements ActionSource, Icon {
    private Icon[] icons;
    private int totalWidth;
    private int maxHeight;
    
    /**
     * Leaves icons null, so setIcons must be called before painting or listing targets.
     */
    public IconRow() {
        
    }
    public IconRow(Icon[] icons) {
        setIcons(icons);
    }
    
    /**
     * For example, a 16x16 icon and a 24x20 icon give a width of 40 and a height of 20. The sizes
     * are fixed at the time of this call.
     */
    public void setIcons(Icon[] icons) {
        this.icons = icons;
        totalWidth = 0;
        maxHeight = 0;
        for (Icon icon : icons) {
            totalWidth += icon.getIconWidth();
            maxHeight = Math.max(maxHeight, icon.getIconHeight());
        }
    }
    
    public Icon[] getIcons() {
        return icons;
    }
    
    @Override
    public int getIconHeight() {
        return maxHeight;
    }

    @Override
    public int getIconWidth() {
        return totalWidth;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        int currentX = x;
        for (Icon icon : icons) {
            icon.paintIcon(c, g, currentX, y);
            currentX += icon.getIconWidth();
        }
    }
    
    @Override
    public Iterable<? extends ActionEntry> getIconTargets() {
        // Each slot keeps only its index, so it always sees whatever icon is currently in that
        // array position.
        return IntStream.range(0, icons.length).mapToObj(i->new IconSlot(i)).toList();
    }

    @Override
    public ActionSource cloneIconContainer() {
        // The clone stores the same array, so a slot edit made through either row appears in both.
        return new IconRow(icons);
    }
    
    private class IconSlot implements ActionEntry {
        private int index;

        public IconSlot(int index) {
            this.index = index;
        }

        @Override
        public Icon getIcon() {
            return icons[index];
        }

        @Override
        public void setIcon(Icon icon) {
            icons[index] = icon;
        }
    }
}
