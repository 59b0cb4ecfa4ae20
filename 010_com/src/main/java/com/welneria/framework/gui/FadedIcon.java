/*
 * Wraps another icon, reporting its size and drawing it with the alpha channel scaled, so the same
 * picture appears translucent.
 */
package com.welneria.framework.gui;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.RescaleOp;

import javax.swing.Icon;

/**
 * Icon wrapper that fades another icon by the indicated alpha amount.
 *
 */
public final class FadedIcon implements Icon {
    private final Icon icon;
    private final float alpha;

    public FadedIcon(Icon icon, float alpha) {
        this.icon = icon;
        // Alpha is clamped to 0..1, so 1.5 becomes 1 and -0.2 becomes 0.
        this.alpha = Math.max(0, Math.min(1, alpha));
    }

    @Override
    public int getIconWidth() {
        return this.icon.getIconWidth();
    }

    @Override
    public int getIconHeight() {
        return this.icon.getIconHeight();
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        int w = this.getIconWidth();
        int h = this.getIconHeight();
        // Each paint renders the wrapped icon into a fresh ARGB buffer at its own size, so the
        // fade applies only to its pixels.
        BufferedImage bufferedImage = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = bufferedImage.createGraphics();
        try {
            this.icon.paintIcon(c, g2, 0, 0);
        } finally {
            g2.dispose();
        }
        // Only the alpha band is scaled: with alpha 0.5, a pixel of alpha 200 becomes 100. Color
        // bands keep scale 1 and offset 0.
        float[] scales = {1.0f, 1.0f, 1.0f, this.alpha};
        float[] offsets = {0.0f, 0.0f, 0.0f, 0.0f};
        RescaleOp rop = new RescaleOp(scales, offsets, null);
        g.drawImage(rop.filter(bufferedImage, null), x, y, null);
    }
}
