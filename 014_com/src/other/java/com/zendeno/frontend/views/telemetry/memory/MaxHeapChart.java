/*
 * Heap chart that adds a maximum-heap line and a legend entry to the base session chart.
 * paintContent draws the base content, then a dark red horizontal line at the maximum value across
 * the drawn heap series. Each time the legend is built, createViewContent checks whether a maximum
 * exists and stores the answer in hasMaximum for isMaxLineShown. When one exists, it also adds a
 * swatch, a caption and a live value label.
 */
package com.zendeno.frontend.views.telemetry.memory;

import com.app.ui.ColorSwatchIcon;
import com.zendeno.core.metrics2.MetricSeries;
import com.zendeno.core.data.metrics.HeapMetrics;
import com.zendeno.frontend.chart.selection.LineSeriesPainter;
import com.zendeno.frontend.datafeed.SessionTabContent;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.util.List;

import javax.swing.Box;
import javax.swing.JLabel;

public class MaxHeapChart extends SessionTabContent
{
    private static final Color maxColor = new Color(128, 0, 0);
    /**
     * Reflects the legend at its last build, not the current maximum.
     */
    private boolean hasMaximum;

    public MaxHeapChart(HeapStatisticsView view)
    {
        super(view);
    }

    public boolean isMaxLineShown()
    {
        return hasMaximum;
    }

    @Override
    protected void paintContent(Graphics2D g, int from, int to, List<Runnable> imageConsumer)
    {
        super.paintContent(g, from, to, imageConsumer);

        long maxHeap = getMaxHeap();
        // A negative maximum means no line, and painting stops here.
        if (maxHeap < 0)
            return;

        MetricSeries series = ((HeapMetrics)getDataSource().getMetrics()).getSeries();
        LineSeriesPainter linePainter = findSeries(series, from, to);

        // Both ends of the line come from painted points, so the method returns unless a painter
        // is found with at least two of them.
        if (linePainter == null || linePainter.count < 2)
            return;

        Color oldColor = g.getColor();
        Stroke oldStroke = g.getStroke();
        // Color, stroke and antialias hint are saved here and restored below, so later painting on
        // the same context is unaffected.
        Object oldAa = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);

        g.setColor(maxColor);
        g.setStroke(LineSeriesPainter.LINE_STROKE);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        int y = toPixelY(maxHeap);
        // The line runs from the first to the last painted x of the series, at the maximum
        // converted to a pixel row.
        g.drawLine(linePainter.xs[0], y, linePainter.xs[linePainter.count - 1], y);

        g.setColor(oldColor);
        g.setStroke(oldStroke);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldAa);
    }

    protected long getMaxHeap()
    {
        return ((HeapMetrics)getDataSource().getMetrics()).getMaxValue();
    }

    @Override
    protected Box createViewContent()
    {
        Box box = super.createViewContent();
        // Requires a session configuration and a strictly positive maximum.
        hasMaximum = getSessionFrame().getSessionConf() != null && getMaxHeap() > 0;
        if (hasMaximum) {
            box.add(Box.createHorizontalStrut(5));
            box.add(new JLabel(new ColorSwatchIcon(maxColor, Color.BLACK)));
            box.add(Box.createHorizontalStrut(5));
            box.add(new JLabel("Maximum: "));
            box.add(new MaxHeapLabel(getDataSource().getMetrics().getSeries(), this));
            box.add(Box.createHorizontalStrut(5));
        }
        return box;
    }
}
