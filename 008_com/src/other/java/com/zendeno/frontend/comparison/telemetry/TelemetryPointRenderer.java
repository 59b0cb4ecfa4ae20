/*
 * Draws each telemetry line with a marker at every data point. The x axis is discrete, with one
 * position per snapshot, and each label shows the snapshot's number and file name. Markers are
 * filled antialiased circles or 2-pixel outlined squares, chosen by the configured point style.
 * The graphics color, stroke and antialiasing hint are restored after each line.
 */
package com.zendeno.frontend.comparison.telemetry;

import com.zendeno.app.settings.telemetry.PointStyle;
import com.zendeno.core.statistics.SeriesEntry;
import com.zendeno.frontend.comparison.SnapshotComparisonFrame;
import com.zendeno.frontend.comparison.SnapshotItem;
import com.zendeno.frontend.components.view.chart.ChartComponent;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.util.List;

public class TelemetryPointRenderer extends ChartComponent<SnapshotComparisonFrame> {
    /**
     * The half sizes center each marker on its point: a circle of diameter 10 starts 5 pixels left
     * of and above the point.
     */
    private static final int CIRCLE_RADIUS = 5;
    private static final int CIRCLE_DIAMETER = 10;
    private static final int RECT_HALF_SIZE = 4;
    private static final int RECT_SIZE = 8;

    /**
     * Used only for square markers; it is shared by every paint call.
     */
    private Stroke rectStroke = new BasicStroke(2.0F);
    private TelemetryContentView view;

    public TelemetryPointRenderer(TelemetryContentView view) {
        super(view);
        this.view = view;
    }

    @Override
    protected boolean hasDiscreteXAxis() {
        return true;
    }

    @Override
    public int getColumnCount() {
        return view.getSeries().getColumnCount();
    }

    @Override
    protected boolean isTimeAxis() {
        return false;
    }

    @Override
    protected boolean showsDataPoints() {
        return true;
    }

    /**
     * Axis positions count from 1, so index 2 maps to the second snapshot and reads "2 (name)";
     * positions outside the snapshot list use the default label.
     */
    @Override
    protected String getAxisLabel(int index) {
        List snapshots = view.getComparison().getInfo().getSnapshots();
        if (index >= 1 && index <= snapshots.size()) {
            return String.valueOf(index) + " (" + ((SnapshotItem) snapshots.get(index - 1)).getFile().getName() + ")";
        }
        return super.getAxisLabel(index);
    }

    /**
     * The base line is drawn first, so the markers are painted on top of it.
     */
    @Override
    protected void paintLine(SeriesEntry entry, Graphics2D g, ChartComponent.Polyline line) {
        super.paintLine(entry, g, line);
        Color oldColor = g.getColor();
        Stroke oldStroke = g.getStroke();
        // The previous hint is saved so that it can be restored at the end; otherwise the style
        // for circles would leave antialiasing on for later painting.
        Object oldAntialiasing = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        g.setColor(entry.getColor());
        PointStyle pointStyle = view.getRenderStyle().getPointStyle();
        if (pointStyle == PointStyle.CIRCLE) {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        } else if (pointStyle == PointStyle.RECT) {
            g.setStroke(rectStroke);
        }
        // Point styles other than RECT and CIRCLE draw no markers, but the line itself is still
        // drawn.
        for (int i = 0; i < line.nPoints; i++) {
            int x = line.xPoints[i];
            int y = line.yPoints[i];
            switch (pointStyle) {
                case RECT:
                    g.drawRect(x - RECT_HALF_SIZE, y - RECT_HALF_SIZE, RECT_SIZE, RECT_SIZE);
                    break;
                case CIRCLE:
                    g.fillOval(x - CIRCLE_RADIUS, y - CIRCLE_RADIUS, CIRCLE_DIAMETER, CIRCLE_DIAMETER);
                    break;
                default:
                    break;
            }
        }
        // Restoring all three settings keeps marker styling from leaking into the next line or the
        // axes.
        g.setColor(oldColor);
        g.setStroke(oldStroke);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldAntialiasing);
    }
}
