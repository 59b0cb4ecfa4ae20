// Stand-in for the commercial JIDE class of this name (com.jidesoft.chart.style), written only with the members this project calls.
package com.jidesoft.chart.style;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.TexturePaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;

/** Paints parallel stripes of the foreground color over the background, at an angle. */
public class StripePaint implements Paint {
    private final double angle;
    private final int period;
    private final float stripeWidth;
    private Color foreground = Color.GRAY;
    private Color background = Color.WHITE;

    /** Stripes at angle degrees, repeating every period pixels, each stripeWidth pixels wide. */
    public StripePaint(double angle, int period, float stripeWidth) {
        this.angle = angle;
        this.period = Math.max(2, period);
        this.stripeWidth = stripeWidth;
    }

    public Color getForeground() {
        return foreground;
    }

    public void setForeground(Color foreground) {
        this.foreground = foreground;
    }

    public Color getBackground() {
        return background;
    }

    public void setBackground(Color background) {
        this.background = background;
    }

    private TexturePaint texture() {
        BufferedImage tile = new BufferedImage(period, period, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = tile.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        if (background != null) {
            g.setColor(background);
            g.fillRect(0, 0, period, period);
        }
        g.setColor(foreground);
        g.setStroke(new java.awt.BasicStroke(stripeWidth));
        double rad = Math.toRadians(angle);
        boolean diagonal = Math.abs(Math.sin(rad)) > 0.3 && Math.abs(Math.cos(rad)) > 0.3;
        if (diagonal) {
            boolean rising = Math.sin(rad) * Math.cos(rad) < 0;
            for (int k = -1; k <= 1; k++) {
                int o = k * period;
                if (rising) {
                    g.drawLine(o, period, o + period, 0);
                } else {
                    g.drawLine(o, 0, o + period, period);
                }
            }
        } else if (Math.abs(Math.cos(rad)) >= Math.abs(Math.sin(rad))) {
            g.fillRect(0, 0, period, Math.round(stripeWidth));
        } else {
            g.fillRect(0, 0, Math.round(stripeWidth), period);
        }
        g.dispose();
        return new TexturePaint(tile, new Rectangle(0, 0, period, period));
    }

    @Override
    public PaintContext createContext(ColorModel cm, Rectangle deviceBounds, Rectangle2D userBounds,
                                      AffineTransform xform, RenderingHints hints) {
        return texture().createContext(cm, deviceBounds, userBounds, xform, hints);
    }

    @Override
    public int getTransparency() {
        return (foreground == null || foreground.getAlpha() == 255) && (background == null || background.getAlpha() == 255)
                ? OPAQUE : TRANSLUCENT;
    }
}
