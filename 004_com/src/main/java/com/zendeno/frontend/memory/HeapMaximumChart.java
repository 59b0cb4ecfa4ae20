/*
 * Draws a horizontal dark-red line at the heap maximum over the memory chart and, when a positive
 * maximum is known, adds a legend entry with a live value label. The maximum is read from the
 * view's MemoryData each time it is needed. createLegendPanel records in maxEnabled whether the
 * legend entry was added, and HeapStatisticsPanel compares that flag with the current maximum to
 * decide when to rebuild the chart.
 */
package com.zendeno.frontend.memory;

import com.app.ui.ColorSwatchIcon;
import com.zendeno.core.data.telemetry.MemoryData;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.display.base.chart.ChartPoints;
import com.zendeno.frontend.views.telemetry.MemoryChart;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class HeapMaximumChart extends MemoryChart {

    /**
     * Used for both the drawn line and the legend swatch, so the two always match.
     */
    private static final Color maxColor = new Color(128, 0, 0);

    private boolean maxEnabled;

    public HeapMaximumChart(HeapStatisticsPanel heapStatisticsPanel) {
        super(heapStatisticsPanel);
    }

    public boolean isMaxEnabled() {
        return maxEnabled;
    }

    @Override
    protected void paintValues(Graphics2D g2d, int minItemIndex, int maxItemIndex, List<Runnable> runnables) {
        // The superclass series are painted first, so the maximum line lies on top of them.
        super.paintValues(g2d, minItemIndex, maxItemIndex, runnables);

        long max = getMaximum();
        // Only a negative maximum skips the line; a maximum of zero still draws one.
        if (max < 0) {
            return;
        }

        ChartPoints values = computePoints(((MemoryData) getView().getTelemetryData()).getMeasurementItem(), minItemIndex, maxItemIndex);
        // The line runs from the first to the last computed x coordinate, so at least two points
        // are needed.
        if (values == null || values.count < 2) {
            return;
        }

        // The graphics state is saved here and restored after drawing, so this color, stroke and
        // antialiasing do not carry over into later painting on the same Graphics2D.
        Color oldColor = g2d.getColor();
        Stroke oldStroke = g2d.getStroke();
        Object oldHint = g2d.getRenderingHint(RenderingHints.KEY_ANTIALIASING);

        g2d.setColor(maxColor);
        g2d.setStroke(ChartPoints.LINE_STROKE);
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        int y = toY(max);
        g2d.drawLine(values.xCoordinates[0], y, values.xCoordinates[values.count - 1], y);

        g2d.setColor(oldColor);
        g2d.setStroke(oldStroke);
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldHint);
    }

    protected long getMaximum() {
        return ((MemoryData) getView().getTelemetryData()).getMaximum();
    }

    @Override
    protected JPanel createLegendPanel() {
        JPanel legendTabPanel = super.createLegendPanel();

        // Needs both a session configuration and a maximum above zero; HeapStatisticsPanel reads
        // the result through isMaxEnabled.
        maxEnabled = getMainWindow().getSessionConf() != null && getMaximum() > 0;
        if (maxEnabled) {
            legendTabPanel.add(new JLabel(new ColorSwatchIcon(maxColor, ColorSwatchIcon.DEFAULT_STYLE)));
            legendTabPanel.add(new JLabel(FrontendMessages.getMessage("maximum.label")));
            legendTabPanel.add(new MaximumValueLabel(getView().getTelemetryData().getMeasurementItem(), this), getValueConstraints());
        }

        return legendTabPanel;
    }
}
