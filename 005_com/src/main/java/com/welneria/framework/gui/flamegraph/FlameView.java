/*
 * Rendering surface that a flame component drives: it supplies the Swing component, maps points to
 * hits, reports entry bounds for scrolling, and repaints highlight, mark and selection state on
 * request.
 */
package com.welneria.framework.gui.flamegraph;

import com.welneria.framework.gui.flamegraph.FlameComponentBase.Hit;

import java.awt.Point;
import java.awt.Rectangle;

public interface FlameView<F extends FlameGraphNode> extends Measurable
{

    javax.swing.JComponent getComponent();

    void revalidate();

    void validate();

    Rectangle getEntryBounds(Hit<F> quickSearchHit);

    Hit<F> findHit(Point point);

    void highlightHit(Hit<F> quickSearchOld);

    void markHit(Hit<F> hit);

    boolean isScrolling();

    void clearSelection();

    void scrollToRect(Rectangle visibleRect);
}
