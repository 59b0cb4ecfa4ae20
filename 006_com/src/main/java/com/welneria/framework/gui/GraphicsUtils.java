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
}
