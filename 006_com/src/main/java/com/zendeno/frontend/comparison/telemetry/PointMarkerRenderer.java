/*
 * Draws the comparison chart as a zoomable line chart whose x positions are snapshot indices, then
 * overlays a marker on each plotted point. The markers use the series color and the shape set in
 * the view's telemetry settings. Zoom starts at the number of compared snapshots. Any graphics
 * state that the marker drawing changes is saved first and restored afterwards.
 */
package com.zendeno.frontend.comparison.telemetry;

import com.zendeno.chart.options.NodeMarker;
import com.zendeno.core.graph.SeriesData;
import com.zendeno.frontend.comparison.SnapshotFile;
import com.zendeno.frontend.d.b.charts.Polyline;
import com.zendeno.frontend.d.b.charts.GraphComponent;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.util.List;

public class PointMarkerRenderer extends GraphComponent {

  /*
   * Marks the data points of the compared snapshots; axis labels show the
   * snapshot index and the snapshot file name.
   */

  private static final int CIRCLE_RADIUS = 5;
  /**
   * Each size is twice its half size, so subtracting the half from the point's coordinates centers
   * the marker on the point.
   */
  private static final int CIRCLE_DIAMETER = 10;
  private static final int RECT_HALF_SIZE = 4;
  private static final int RECT_SIZE = 8;

  private TelemetryComparisonView view;
  private Stroke rectStroke = new BasicStroke(2);

  public PointMarkerRenderer(TelemetryComparisonView view) {
    super(view);
    this.view = view;
  }

  @Override
  protected boolean supportsZoom() {
    return true;
  }

  @Override
  public int getInitialZoom() {
    return view.getComparison().getData().getItems().size();
  }

  @Override
  protected boolean usesMajorScale() {
    return false;
  }

  @Override
  protected boolean isLabelOverridden() {
    return true;
  }

  @Override
  protected String formatAbsolute(int timestamp) {
    List items = view.getComparison().getData().getItems();
    // Indices count from 1, so timestamp 2 with three compared files reads "2 (" plus the second
    // file's name and ")". Values outside 1..size fall back to the base formatting.
    if (timestamp >= 1 && timestamp <= items.size()) {
      return String.valueOf(timestamp) + " (" +
              ((SnapshotFile) items.get(timestamp - 1)).getFile().getName() + ")";
    } else {
      return super.formatAbsolute(timestamp);
    }
  }

  @Override
  protected void drawPolyline(SeriesData entry, Graphics2D g, Polyline pd) {
    super.drawPolyline(entry, g, pd);

    // The color, stroke and antialiasing hint are saved so the marker settings don't leak into
    // drawing done after this method.
    Color color = g.getColor();
    Stroke stroke = g.getStroke();
    Object hint = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);

    g.setColor(entry.getSeriesColor());

    // Only CIRCLE turns on antialiasing and only RECT gets the 2-pixel stroke. Any other marker
    // value draws nothing in the loop below.
    NodeMarker marker = view.getSnapshotProvider().getSymbol();
    if (marker == NodeMarker.CIRCLE) {
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    } else if (marker == NodeMarker.RECT) {
      g.setStroke(rectStroke);
    }

    for (int i = 0; i < pd.count; i++) {
      int x = pd.xs[i];
      int y = pd.ys[i];
      switch (marker) {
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

    // Restores the state saved before the markers were drawn, hint included, even if it was
    // unchanged.
    g.setColor(color);
    g.setStroke(stroke);
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, hint);
  }

}
