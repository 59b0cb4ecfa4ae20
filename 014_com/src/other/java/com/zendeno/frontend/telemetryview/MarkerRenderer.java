/*
 * Draws the telemetry comparison chart for a TelemetryContentView, with one row per snapshot
 * labeled by its one-based number and file name. After the base class paints a series, drawMarkers
 * overlays a marker at each plotted point in the series color, shaped by the snapshot symbol
 * setting. It then restores the graphics state it changed, so later painting is unaffected.
 */
package com.zendeno.frontend.telemetryview;

import com.zendeno.core.metrics2.MetricSeries;
import com.zendeno.frontend.comparison.AnalysisHost;
import com.zendeno.frontend.comparison.Snapshot;
import com.zendeno.frontend.chart.selection.FilterableTable;
import com.zendeno.frontend.chart.selection.LineSeriesPainter;
import com.zendeno.view.config.option.MarkerShape;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.util.List;

public class MarkerRenderer
extends FilterableTable<AnalysisHost> {
    /**
     * These values keep each marker centered on its point: a 10-pixel circle offset by 5 and an
     * 8-pixel square offset by 4.
     */
    private static final int OVAL_RADIUS = 5;
    private static final int OVAL_SIZE = 10;
    private static final int RECT_HALF = 4;
    private static final int RECT_SIZE = 8;
    /**
     * Two-pixel stroke used only for square outlines.
     */
    private Stroke stroke = new BasicStroke(2.0f);
    private TelemetryContentView view;

    public MarkerRenderer(TelemetryContentView telemetryContentView) {
        super(telemetryContentView);
        this.view = telemetryContentView;
    }

    @Override
    protected boolean isAntialiased() {
        return true;
    }

    @Override
    public int getRowCount() {
        return this.view.getMetricState().getMinValue();
    }

    @Override
    protected boolean isSortable() {
        return false;
    }

    @Override
    protected boolean isSelectable() {
        return true;
    }

    @Override
    protected String formatRowLabel(int row) {
        List list = this.view.getOwner().getInfo().getSnapshots();
        // Rows are one-based. With two snapshots, row 2 becomes "2 (" plus the second snapshot's
        // file name plus ")", while rows 0 and 3 fall back to the base label.
        if (row >= 1 && row <= list.size()) {
            return String.valueOf(row) + " (" + ((Snapshot)list.get(row - 1)).getFile().getName() + ")";
        }
        return super.formatRowLabel(row);
    }

    @Override
    public void drawMarkers(MetricSeries metricSeries, LineSeriesPainter lineSeriesPainter, Graphics2D graphics2D) {
        super.drawMarkers(metricSeries, lineSeriesPainter, graphics2D);
        Color color = graphics2D.getColor();
        // Color, stroke and antialiasing hint are saved here so they can be restored after the
        // markers are drawn.
        Stroke previousStroke = graphics2D.getStroke();
        Object previousHint = graphics2D.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        graphics2D.setColor(metricSeries.getColor());
        MarkerShape markerShape = this.view.getDataProvider().getSnapshotSymbol();
        // Circles are filled, so they get antialiasing, and squares are outlines, so they get the
        // wider stroke.
        if (markerShape == MarkerShape.CIRCLE) {
            graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        } else if (markerShape == MarkerShape.RECT) {
            graphics2D.setStroke(this.stroke);
        }
        // Only the first count entries of the painter's coordinate arrays are plotted points.
        for (int i = 0; i < lineSeriesPainter.count; ++i) {
            int x = lineSeriesPainter.xs[i];
            int y = lineSeriesPainter.ys[i];
            switch (markerShape) {
                case RECT: {
                    graphics2D.drawRect(x - 4, y - 4, 8, 8);
                    break;
                }
                case CIRCLE: {
                    graphics2D.fillOval(x - 5, y - 5, 10, 10);
                    break;
                }
                // Other shapes add no marker beyond what the base class drew.
                default: {
                    break;
                }
            }
        }
        graphics2D.setColor(color);
        graphics2D.setStroke(previousStroke);
        graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, previousHint);
    }

    @Override
    public int getPreferredHeight() {
        return 20;
    }
}
