/*
 * Adds a horizontal line for a maximum value, plus a legend entry for it, to the detail panel of a
 * HeapStatisticsChart. getMaximum reads the value from the provider's HeapStatistics. createPanel
 * decides, when the legend panel is built, whether the maximum is shown, and paintContent draws
 * the line after the normal chart content. HeapStatisticsChart compares isMaximumShown with the
 * current value to decide when to refresh this panel.
 */
package com.zendeno.frontend.resourcecharts;

import com.welneria.framework.gui.ColorSwatchIcon;
import com.zendeno.core.d.telemetry.HeapStatistics;
import com.zendeno.frontend.chart2.ChartSeries;
import com.zendeno.frontend.probeview.ProbeDetailPanel;
import com.zendeno.frontend.probeview.TelemetryMessages;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class MaximumLineChart extends ProbeDetailPanel
{
    private static final Color maxColor = new Color(0x80, 0, 0);

    /**
     * Set only in createPanel. It is true when the session has a configuration and the maximum is
     * above zero, and it records what the legend was built with.
     */
    private boolean maximumShown;

    public MaximumLineChart(HeapStatisticsChart provider)
    {
        super(provider);
    }

    public boolean isMaximumShown()
    {
        return maximumShown;
    }

    @Override
    protected void paintContent(Graphics2D g, int w, int h, List<Runnable> otherWork)
    {
        super.paintContent(g, w, h, otherWork);
        long maximum = getMaximum();
        // A negative value leaves the chart without a maximum line.
        if (maximum < 0) {
            return;
        }
        HeapStatistics stats = (HeapStatistics) getProvider().getTelemetry();
        ChartSeries series = findSeriesAt(stats.getSeries(), w, h);
        // A line needs at least two points to span. With fewer points, or with no series found for
        // this size, the maximum line is skipped.
        if (series == null || series.count < 2) {
            return;
        }
        // The graphics state is saved here and restored after drawing, so later painting keeps the
        // caller's color, stroke and antialiasing.
        Color old = g.getColor();
        Stroke oldStroke = g.getStroke();
        Object oldHints = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        g.setColor(maxColor);
        g.setStroke(ChartSeries.LINE_STROKE);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        int y = yFor(maximum);
        // The line runs from the first to the last x of the series at the height of the maximum.
        // For example, xs from 10 to 400 gives a line across that span.
        g.drawLine(series.xs[0], y, series.xs[series.count - 1], y);
        g.setColor(old);
        g.setStroke(oldStroke);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldHints);
    }

    protected long getMaximum()
    {
        HeapStatistics stats = (HeapStatistics) getProvider().getTelemetry();
        // The maximum is the value returned by the statistics' getTimestamp.
        return stats.getTimestamp();
    }

    @Override
    protected JPanel createPanel()
    {
        JPanel is = super.createPanel();
        // With a session configuration and a maximum of 512, the swatch, the caption and a live
        // MaximumLabel are added. With a maximum of 0, or with no configuration, the legend has no
        // maximum entry.
        maximumShown = getSession().getSessionConf() != null && getMaximum() > 0;
        if (maximumShown) {
            is.add(new JLabel(new ColorSwatchIcon(maxColor, ColorSwatchIcon.labelForeground)));
            is.add(new JLabel(TelemetryMessages.getString("maximum.label")));
            is.add(new MaximumLabel(getProvider().getTelemetry().getSeries(), this), getLabelConstraints());
        }
        return is;
    }
}
