package com.welneria.framework.gui;

import java.awt.Graphics2D;
import java.awt.RenderingHints;

/**
 * Queries on the rendering state of a graphics context.
 */
public class GraphicsUtils {

    /**
     * Whether text drawn on the graphics is antialiased. A null graphics, as a component that is
     * not displayable returns, counts as not antialiased.
     */
    public static boolean isAntialiased(Graphics2D g) {
        if (g == null) {
            return false;
        }
        Object hint = g.getRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING);
        return hint != null && hint != RenderingHints.VALUE_TEXT_ANTIALIAS_OFF
                && hint != RenderingHints.VALUE_TEXT_ANTIALIAS_DEFAULT;
    }

    /**
     * Whether text on the graphics is laid out with fractional glyph advances.
     */
    public static boolean usesFractionalMetrics(Graphics2D g) {
        return g.getFontRenderContext().usesFractionalMetrics();
    }

    /**
     * The scale from user space to device pixels (1 on a plain screen, 2 on a doubled one).
     */
    public static double getScaleFactor(Graphics2D g) {
        return g == null ? 1 : g.getTransform().getScaleX();
    }
}
