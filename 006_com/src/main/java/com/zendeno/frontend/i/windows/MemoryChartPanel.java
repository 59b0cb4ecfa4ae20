/*
 * Draws the memory chart and, when the current store reports a capacity of zero or more, adds a
 * horizontal line at that value across the span of the default series. When getSession2 returns an
 * object and capacity is positive, the legend also gets a color swatch and a MaximumLabel that
 * updates itself. getMaximumValue casts the current store to HeapStatistic, so any store shown
 * here must be one.
 */
package com.zendeno.frontend.i.windows;

import com.welneria.framework.gui.ColorSwatchIcon;
import com.zendeno.core.stats.HeapStatistic;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.core.stats.AbstractStatistic;
import com.zendeno.frontend.d.b.charts.Polyline;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;

import javax.swing.Box;
import javax.swing.JLabel;

public class MemoryChartPanel extends StatisticsChartPanel
{
    private static final Color MAX_COLOR = new Color(128, 0, 0);

    public MemoryChartPanel(HeapStatisticsPage windowPage)
    {
        super(windowPage);
    }

    protected void paintContent(Graphics2D g, int start, int end)
    {
        super.paintContent(g, start, end);
        int maximum = getMaximumValue();
        // A negative capacity skips the line; zero still draws one at the zero level.
        if (maximum < 0) return;

        AbstractStatistic store = getGraph().getCurrentStore();
        Polyline series = computePolyline(store.getSeriesData(store.getDefaultSeries()), start, end);
        // The line runs from the first to the last polyline point, so at least two points are
        // needed.
        if (series == null || series.count < 2) return;

        // Saves color, stroke and antialiasing so the overlay does not change later painting.
        Color oldColor = g.getColor();
        Stroke oldStroke = g.getStroke();
        Object oldAntialiasingHint = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);

        g.setColor(MAX_COLOR);
        g.setStroke(lineStroke);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        int y = valueToPixel(maximum);
        // Example: if the polyline's xs run from 40 to 600 and the capacity maps to y=120, the
        // line goes from (40,120) to (600,120).
        g.drawLine(series.xs[0], y, series.xs[series.count - 1], y);

        g.setColor(oldColor);
        g.setStroke(oldStroke);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldAntialiasingHint);
    }

    protected int getMaximumValue()
    {
        return ((HeapStatistic) getGraph().getCurrentStore()).getCapacity();
    }

    protected Box createLegend()
    {
        Box legend = super.createLegend();

        // The legend entry needs a positive capacity, while paintContent also draws the line when
        // capacity is zero.
        if (((FrontendFrame) getSession()).getSession2() != null && getMaximumValue() > 0)
        {
            legend.add(Box.createHorizontalStrut(5));
            legend.add(new JLabel(new ColorSwatchIcon(MAX_COLOR, Color.BLACK)));
            legend.add(Box.createHorizontalStrut(5));
            legend.add(new JLabel("Maximum: "));
            AbstractStatistic store = getGraph().getCurrentStore();
            legend.add(new MaximumLabel(store.getSeriesData(store.getDefaultSeries()), this));
            legend.add(Box.createHorizontalStrut(5));
        }

        return legend;
    }
}
