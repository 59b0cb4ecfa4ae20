package com.welneria.framework.gui.scroll;

import java.awt.Dimension;

/**
 * A painter can return its view size
 */
public interface Paintable extends Painter {
    Dimension getViewSize();

    int getUnitIncrement(int orientation);

    int getBlockIncrement(int orientation);

    /**
     * Receives the view size after the viewport is resized and at least one fit flag is set.
     */
    void track(int viewWidth, int viewHeight);

    boolean isFitWidth();

    boolean isFitHeight();
}
