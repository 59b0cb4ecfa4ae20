/*
 * Telemetry chart for comparison views whose x values are snapshot positions: tick labels name the
 * snapshot file, and each data point gets a circle or square outline chosen in the snapshot
 * settings. Color, stroke and antialiasing are changed only while the symbols are drawn and are
 * then restored.
 */
package com.zendeno.frontend.comparison.chart;

import com.zendeno.core.profile.SessionSeries;
import com.zendeno.frontend.snapshots.ComparisonFrame;
import com.zendeno.frontend.snapshots.SnapshotFile;
import com.zendeno.frontend.chart2.ChartSeries;
import com.zendeno.frontend.chart2.TelemetryChart;
import com.zendeno.display.units.SnapshotSymbol;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.util.List;

public class MarkerRenderer extends TelemetryChart<ComparisonFrame>
{
  /**
   * A 10-pixel circle offset by 5 and an 8-pixel square offset by 4 are both centered on the
   * point.
   */
  private static final int OVAL_SIZE = 10;
  private static final int OVAL_OFFSET = 5;
  private static final int RECT_SIZE = 8;
  private static final int RECT_OFFSET = 4;

  /**
   * Two-pixel outline, set only for square symbols.
   */
  private Stroke outlineStroke = new BasicStroke(2);
  private ComparisonChartView chartView;

  public MarkerRenderer( ComparisonChartView chartView )
  {
    super(chartView);
    this.chartView = chartView;
  }

  @Override
  protected boolean showsMarkers()
  {
    return true;
  }

  @Override
  public int getOffset()
  {
    // The axis offset is the minimum value of the view's telemetry series.
    return chartView.getTelemetry().getMinValue();
  }

  @Override
  protected boolean isAutoAttach()
  {
    return false;
  }

  @Override
  public boolean isCompactScale()
  {
    return true;
  }

  @Override
  protected String formatInteger( int v )
  {
    List<SnapshotFile> snapshots = chartView.getGraph().getData().getSnapshots();
    // Values are 1-based positions: with three snapshots, 2 shows "2 (" plus the second file's
    // name and ")"; values outside 1 to size use the default format.
    if (v < 1 || v > snapshots.size())
      return super.formatInteger(v);

    return v + " (" + snapshots.get(v - 1).getFile().getName() + ")";
  }

  @Override
  public void drawMarkers( SessionSeries series, ChartSeries cd, Graphics2D g )
  {
    super.drawMarkers(series, cd, g);

    // Saved so the symbol drawing leaves the graphics state as it found it.
    Color color = g.getColor();
    Stroke stroke = g.getStroke();
    Object hint = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
    g.setColor(series.getColor());

    // The symbol is read from the settings on each paint.
    SnapshotSymbol symbol = chartView.createAxis().getSnapshotSymbol();

    if (symbol == SnapshotSymbol.CIRCLE)
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    else if (symbol == SnapshotSymbol.RECT)
      g.setStroke(outlineStroke);

    // cd.count bounds the loop; symbols other than RECT and CIRCLE draw nothing.
    for (int i = 0; i < cd.count; i++)
    {
      int x = cd.xs[i];
      int y = cd.ys[i];

      switch (symbol)
      {
        case RECT:
          g.drawRect(x - RECT_OFFSET, y - RECT_OFFSET, RECT_SIZE, RECT_SIZE);
          break;
        case CIRCLE:
          g.fillOval(x - OVAL_OFFSET, y - OVAL_OFFSET, OVAL_SIZE, OVAL_SIZE);
          break;

      }
    }

    g.setColor(color);
    g.setStroke(stroke);
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, hint);
  }

  @Override
  public int getRowHeight()
  {
    return 20;
  }

}
