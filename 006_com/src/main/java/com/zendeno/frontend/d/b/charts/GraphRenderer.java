/*
 * Paints a chart in one of two graph types read from its controller. LINE hands drawing, export
 * and the legend to the superclass, while AREA stacks the store's series as filled bands. In AREA
 * mode the default series sets the first lower edge. Each series, in the store's iteration order,
 * is then filled over the current edge, and its own polyline is added on to form the next edge.
 * The controller is kept in a private field so the graph type and store are read again on every
 * call.
 */
package com.zendeno.frontend.d.b.charts;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.io.File;
import java.io.PrintWriter;
import java.util.Iterator;

import javax.swing.Box;

import com.zendeno.core.graph.SeriesData;
import com.zendeno.core.stats.AbstractStatistic;
import com.zendeno.chart.options.GraphType;

public abstract class GraphRenderer
  extends GraphComponent
{
  private GraphTypeController graph;
  
  protected GraphRenderer(GraphTypeController g)
  {
    super(g);
    graph = g;
  }
  
  protected GraphTypeController getGraph()
  {
    return graph;
  }
  
  @Override
  protected void drawGridLines(Graphics2D target, int firstPixel, int lastPixel)
  {
    AbstractStatistic container = graph.getStore();
    // All series reads happen while holding the store's monitor, so no other block synchronized on
    // the same store can run during the paint.
    synchronized (container)
    {
      GraphType mode = graph.getGraphType();
      if (mode == GraphType.LINE)
      {
        super.drawGridLines(target, firstPixel, lastPixel);
      }
      else if (mode == GraphType.AREA)
      {
        // The caller's antialiasing hint is saved here and restored after the bands are drawn, so
        // the AREA branch leaves the Graphics2D setting as it found it.
        Object oldHint = target.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        target.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        SeriesData bottomSeries = container.getSeriesData(container.getDefaultSeries());
        Polyline bottomBand = computePolyline(bottomSeries, firstPixel, lastPixel);
        // A null polyline for the default series skips every band, but the hint is still restored.
        if (bottomBand != null)
        {
          Polyline lowerBand = bottomBand;
          Iterator iter = container.seriesIterator();
          while (iter.hasNext())
          {
            SeriesData topSeries = (SeriesData) iter.next();
            // Filling comes before stacking, so each series is drawn over the edge built from the
            // series before it.
            fillBand(topSeries, target, lowerBand);
            
            // stack the next band on top of the ones drawn so far
            Polyline band = computePolyline(topSeries, firstPixel, lastPixel);
            // A series without a polyline leaves the edge unchanged for the next series.
            if (band != null) {
              lowerBand = offsetBand(band, lowerBand);
            }
          }
        }
        target.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldHint);
      }
    }
  }
  
  @Override
  public void exportReport(PrintWriter writer, File file)
  {
    // Any type other than LINE exports only one legend line per series, in store iteration order.
    if (graph.getGraphType() == GraphType.LINE)
    {
      super.exportReport(writer, file);
    }
    else
    {
      Iterator it = graph.getStore().seriesIterator();
      while (it.hasNext())
      {
        SeriesData s = (SeriesData) it.next();
        writeLegendItem(s.getSeriesName(), s.getSeriesColor(), writer, file);
      }
    }
  }
  
  @Override
  protected Box createLegend()
  {
    GraphType mode = graph.getGraphType();
    if (mode == GraphType.LINE) {
      return super.createLegend();
    }
    if (mode == GraphType.AREA)
    {
      Box outerPanel = Box.createHorizontalBox();
      Iterator it = graph.getStore().seriesIterator();
      while (it.hasNext())
      {
        SeriesData s = (SeriesData) it.next();
        addLegendEntry(s, s.getSeriesColor(), outerPanel);
      }
      return outerPanel;
    }
    // Only LINE and AREA are handled, and any other type fails here instead of returning an empty
    // legend.
    throw new RuntimeException("Invalid differential mode: " + mode);
  }
  
  // Fills the area between the band and the bottom of the graph.
  private void fillBand(SeriesData topSeries, Graphics2D target, Polyline bottomBand)
  {
    // Builds a polygon of count + 2 points: the band points go in slots 1..count, and two points
    // at panel height under the first and last x close it. A 3-point band becomes a 5-point
    // polygon. The band needs at least one point, because xs[count - 1] is read.
    int pointCount = bottomBand.count;
    int[] xpoints = new int[pointCount + 2];
    int[] ypoints = new int[pointCount + 2];
    System.arraycopy(bottomBand.xs, 0, xpoints, 1, bottomBand.count);
    System.arraycopy(bottomBand.ys, 0, ypoints, 1, bottomBand.count);
    xpoints[0] = bottomBand.xs[0];
    ypoints[0] = getPanelHeight();
    xpoints[(xpoints.length - 1)] = bottomBand.xs[(bottomBand.count - 1)];
    ypoints[(ypoints.length - 1)] = getPanelHeight();
    int minPointY = 0;
    int maxPointY = 0;
    for (int i = 0; i < ypoints.length; i++)
    {
      maxPointY = Math.max(maxPointY, ypoints[i]);
      minPointY = Math.min(minPointY, ypoints[i]);
    }
    Color originalColor = target.getColor();
    target.setColor(topSeries.getSeriesColor());
    target.fillPolygon(xpoints, ypoints, xpoints.length);
    target.setColor(originalColor);
  }
  
  // Raises the points of the bottom band by the height of the top band.
  private Polyline offsetBand(Polyline topBand, Polyline bottomBand)
  {
    // Adds panel height minus each top y to the matching bottom y. With a panel height of 200 and
    // a top y of 150, the bottom point moves by 50. Bottom points beyond the top band's count keep
    // their y, and the result reuses the bottom band's x array and count.
    int[] ypoints = new int[bottomBand.count];
    for (int i = 0; i < bottomBand.count; i++)
    {
      ypoints[i] = bottomBand.ys[i];
      if (i < topBand.count) {
        ypoints[i] += getPanelHeight() - topBand.ys[i];
      }
    }
    return new Polyline(bottomBand.xs, ypoints, bottomBand.count);
  }
}
