package com.welneria.framework.gui;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.RescaleOp;

/**
 * Image operations for icons.
 */
public class IconUtils {

    /**
     * A copy of the image with the colour channels multiplied by the factor; the alpha channel is
     * kept. An image that has not loaded yet (no size) is returned as it is.
     */
    public static Image adjustBrightness(Image image, float factor, Component observer) {
        int width = image.getWidth(observer);
        int height = image.getHeight(observer);
        if (width <= 0 || height <= 0) {
            return image;
        }
        BufferedImage copy = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = copy.createGraphics();
        g.drawImage(image, 0, 0, observer);
        g.dispose();
        RescaleOp op = new RescaleOp(new float[] {factor, factor, factor, 1f}, new float[4], null);
        return op.filter(copy, null);
    }

    /**
     * The icon as an image: an ImageIcon's own image, any other icon painted into a transparent
     * image of its size.
     */
    public static Image toImage(javax.swing.Icon icon) {
        if (icon instanceof javax.swing.ImageIcon) {
            return ((javax.swing.ImageIcon)icon).getImage();
        }
        BufferedImage image = new BufferedImage(Math.max(1, icon.getIconWidth()), Math.max(1, icon.getIconHeight()), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        try {
            icon.paintIcon(null, g, 0, 0);
        } finally {
            g.dispose();
        }
        return image;
    }
}
