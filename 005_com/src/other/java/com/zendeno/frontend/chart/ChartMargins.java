/*
 * Corner painter for an IntervalSelectionChart. It fills the clip with the control background
 * under antialiasing, lets the subclass paint, and then restores the antialiasing hint. It
 * remembers the last computed width and the last getMouseAdapter value, and revalidates the chart
 * container when either changes so getCornerSize is asked again.
 */
package com.zendeno.frontend.chart;

import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.scroll.CachedView;
import com.welneria.framework.gui.scroll.PreferredSizeSource;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;

public abstract class ChartMargins implements PreferredSizeSource {
    private IntervalSelectionChart graph;
    private int lastWidth;
    private int lastHeight;

    public ChartMargins(IntervalSelectionChart graph) {
        this.graph = graph;
    }

    public IntervalSelectionChart getGraph() {
        return graph;
    }

    public int getLeftPadding() {
        return 4;
    }

    public int getRightPadding() {
        return 16;
    }

    @Override
    public void paint(CachedView view, Graphics2D g) {
        Rectangle bounds = g.getClipBounds();
        // The hint and colour are saved and restored so the Graphics2D reaches later painters
        // unchanged.
        Object saveHints = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        Color oldColor = g.getColor();
        g.setColor(SwingUtils.getControlBackgroundColor());
        g.fill(bounds);
        g.setColor(oldColor);
        paintContent(view, g);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, saveHints);

        // lastHeight 0 means computeWidth has not yet stored a value. A change since it was stored
        // triggers revalidation.
        if (lastHeight != 0 && lastHeight != graph.getMouseAdapter()) {
            revalidateGraph();
        }
    }

    protected abstract void paintContent(CachedView view, Graphics2D g);

    public void updateLayout() {
        int width = computeWidth();
        if (width != lastWidth) {
            revalidateGraph();
        }
        lastWidth = width;
    }

    private int computeWidth() {
        // Takes the larger of getBarHeight and getMouseAdapter, and as a side effect stores the
        // latter in lastHeight for paint to compare against.
        return Math.max(graph.getBarHeight(), lastHeight = graph.getMouseAdapter());
    }

    private void revalidateGraph() {
        graph.getChartContainer().getInnerPanel().invalidate();
        graph.getChartContainer().validate();
    }

    @Override
    public Dimension getCornerSize() {
        // The paddings 4 and 16 are added to the width, so a computed width of 50 gives 70.
        return new Dimension(computeWidth() + getLeftPadding() + getRightPadding(), 100);
    }
}
