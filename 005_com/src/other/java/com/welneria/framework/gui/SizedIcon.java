/*
 * An icon that paints nothing but reports a width and height that can be changed after
 * construction, so it takes up space wherever an icon is laid out.
 */
package com.welneria.framework.gui;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

public class SizedIcon implements Icon {

    private int width;
    private int height;

    public SizedIcon(int width, int height) {

        this.width = width;
        this.height = height;
    }

    @Override
    public int getIconHeight() {

        return height;
    }

    @Override
    public int getIconWidth() {

        return width;
    }

    public void setWidth(int width) {

        this.width = width;
    }

    public void setHeight(int height) {

        this.height = height;
    }

    /**
     * Painting is empty, so the reserved area shows whatever is behind it.
     */
    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {

    }
}
