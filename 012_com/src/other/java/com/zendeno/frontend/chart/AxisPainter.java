/*
 * Draws the vertical value axis of a GraphBase: a line with an arrowhead 16 px from the right
 * edge, a major tick per tick step with four minor ticks between, optional grid segments, and
 * labels on every skip-th tick. Tick spacing and count come from the chart's recalcScale, and
 * GraphBase reads axisWidth and axisHeight to reserve room.
 */
package com.zendeno.frontend.chart;

import com.nortatec.ViewComponent;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

public class AxisPainter extends ChartComponent {
  private static int majorTickLength = 5;
  private static int minorTickLength = 3;
  private static int labelGap = 5;
  private static int topMargin = 5;
  private static int labelAreaHeight = 20;
  private static int arrowHeight = 8;
  private static int arrowHalfWidth = 4;
  /**
   * 16 + 5 + 5 = 26 pixels wide; axisHeight is 5 + 8 + 20 = 33.
   */
  public static int axisWidth = 16 + majorTickLength + labelGap;
  public static int axisHeight = topMargin + arrowHeight + labelAreaHeight;

  private GraphBase chart;
  private Line2D line;
  private Polygon arrow;

  public AxisPainter(GraphBase chart) {
    super(chart);
    this.chart = chart;
    line = new Line2D.Double();
    // Triangle with its apex at topMargin on x 0, its base 8 px lower and 8 px wide; it is drawn
    // by shifting to the axis x and back, so the shared polygon stays at the origin.
    arrow = new Polygon(new int[] {
      -arrowHalfWidth, 0, arrowHalfWidth}, new int[] {
      topMargin + arrowHeight, topMargin, topMargin + arrowHeight}, 3);
  }

  protected void paintContent(ViewComponent parent, Graphics2D g) {
    drawAxisLine(parent, g);
    drawTicks(parent, g);
  }

  private void drawAxisLine(ViewComponent parent, Graphics2D g) {
    int x = parent.getWidth() - 16;
    line.setLine(x, parent.getHeight(), x, topMargin);
    g.draw(line);
    arrow.translate(x, 0);
    g.draw(arrow);
    g.fill(arrow);
    arrow.translate(-x, 0);
  }

  private void drawTicks(ViewComponent parent, Graphics2D g) {
    FontMetrics metrics = g.getFontMetrics();
    // Labels every skip-th tick so labels fit, e.g. font height 14, 10 px per tick and leading 2
    // give 14 / 8 + 1 = 2; Math.max keeps the divisor at least 1.
    int skip = metrics.getHeight() / Math.max(1, chart.getPixelsPerTick() - metrics.getLeading()) + 1;
    for (int i = 1; i <= chart.getTickCount(); i++) {
      drawTick(i, parent, g, i % skip == 0);
    }
  }

  private void drawTick(int tick, ViewComponent parent, Graphics2D g, boolean label) {
    int tickRight = parent.getWidth() - 16 - 1;
    int tickLeft = tickRight - majorTickLength;
    // Ticks count up from the bottom of the component.
    int y = parent.getHeight() - tick * chart.getPixelsPerTick();
    line.setLine(tickLeft, y, tickRight, y);
    g.draw(line);
    drawMinorTicks(g, tickRight, y);
    if (chart.hasGrid()) {
      int left = tickRight + 2;
      int right = parent.getWidth();
      Color oldColor = g.getColor();
      g.setColor(TimeUnits.AXIS_COLOR);
      line.setLine(left, y, right, y);
      g.draw(line);
      g.setColor(oldColor);
      if (chart.showTickLabels()) {
        chart.paintGridLines2(g, left, right, y);
      }
    }
    if (label) {
      String number = chart.formatLabel(tick);
      Rectangle2D bounds = g.getFontMetrics().getStringBounds(number, g);
      // Right-aligned labelGap pixels left of the tick, lowered by a third of the text height to
      // sit near the tick line.
      g.drawString(number, tickLeft - labelGap - (int) bounds.getWidth(), y + (int) bounds.getHeight() / 3);
    }
  }

  private void drawMinorTicks(Graphics2D g, int tickRight, int y) {
    int pixelsPerTick = chart.getPixelsPerTick();
    if (pixelsPerTick < 10) {
      return;
    }
    int tickLeft = tickRight - minorTickLength;
    float fraction = ((float) pixelsPerTick) / 5;
    for (int i = 1; i < 5; i++) {
      int minorY = (int) (y + fraction * i);
      line.setLine(tickLeft, minorY, tickRight, minorY);
      g.draw(line);
    }
  }
}
