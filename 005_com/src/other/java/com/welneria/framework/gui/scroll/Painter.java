package com.welneria.framework.gui.scroll;

import java.awt.Graphics2D;

/**
 * Paints the content of a view.
 */
public interface Painter {

    /**
     * The view is passed so painters can read its size; the graphics clip marks the area to draw.
     */
    void paint(CachedView view, Graphics2D g);

}
