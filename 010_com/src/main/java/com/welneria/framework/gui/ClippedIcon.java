/*
 * Shows a rectangular window of another icon. The wrapped icon is painted shifted left and up by
 * the scaled offsets, and a clip limits drawing to the scaled clip size, which is also the size
 * this icon reports.
 */
package com.welneria.framework.gui;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Shape;

import javax.swing.Icon;

public class ClippedIcon implements Icon {
    private final Icon icon;
    private final int offsetX, offsetY, clipWidth, clipHeight;

    public ClippedIcon(Icon icon, int offsetX, int offsetY, int clipWidth, int clipHeight) {
        this.icon = icon;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.clipWidth = clipWidth;
        this.clipHeight = clipHeight;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        Shape oldClip = g.getClip();
        // setClip replaces any clip the caller had rather than intersecting with it.
        g.setClip(x, y, GuiUtils.scaleInt(clipWidth), GuiUtils.scaleInt(clipHeight));

        // For example, offsetX 16 at scale 1 starts the wrapped icon 16 pixels left of x, so its
        // columns from 16 onward fill the window.
        icon.paintIcon(c, g, x - GuiUtils.scaleInt(offsetX), y - GuiUtils.scaleInt(offsetY));

        // Restoring the previous clip keeps the caller's later painting from being limited by this
        // icon.
        g.setClip(oldClip);
    }

    @Override
    public int getIconWidth() {
        return GuiUtils.scaleInt(clipWidth);
    }

    @Override
    public int getIconHeight() {
        return GuiUtils.scaleInt(clipHeight);
    }
}
