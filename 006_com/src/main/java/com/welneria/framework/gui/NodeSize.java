package com.welneria.framework.gui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Icon helpers for the rows of the navigation tree.
 */
public class NodeSize {

    private NodeSize() {
    }

    /**
     * Returns a copy of the icon painted in the foreground color of the component: the icon's
     * shape (its alpha) is kept and every visible pixel takes the component's color, so
     * monochrome view icons follow the look and feel of the tree. An icon without size is
     * returned unchanged.
     */
    public static Icon tintIcon(Icon icon, Component c) {
        int w = icon.getIconWidth();
        int h = icon.getIconHeight();
        if (w <= 0 || h <= 0) {
            return icon;
        }
        Color color = c.getForeground();
        if (color == null) {
            return icon;
        }
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        try {
            icon.paintIcon(c, g, 0, 0);
            g.setComposite(AlphaComposite.SrcAtop);
            g.setColor(color);
            g.fillRect(0, 0, w, h);
        } finally {
            g.dispose();
        }
        return new ImageIcon(image);
    }
}
