/*
 * Holds the result of a hit test: the container that owns the links, the cell's bounds in
 * component coordinates, and the renderer component used to measure text.
 */
package com.welneria.framework.gui.hyperlink;

import java.awt.Component;
import java.awt.Rectangle;

public class HyperlinkHit {

    private HyperlinkContainer container;
    private Rectangle bounds;
    private Component component;

    protected HyperlinkHit ( final HyperlinkContainer container, final Rectangle bounds,
                          final Component component) {
        this.container = container;
        this.bounds = bounds;
        this.component = component;
    }

    public HyperlinkContainer getContainer () {
        return container;
    }

    public Rectangle getBounds () {
        return bounds;
    }

    public Component getComponent () {
        return component;
    }
}
