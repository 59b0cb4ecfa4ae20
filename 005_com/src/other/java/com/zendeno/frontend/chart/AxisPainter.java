/*
 * Paints a ValueAxis's vertical scale in the chart margin: an axis line at the margin edge, topped
 * by a filled arrow head unless the axis is stacked, a tick per unit with labels thinned when
 * spacing is tight, optional major and minor grid lines, and a title rotated a quarter turn to the
 * left of the leftmost label. Spacing, unit count, grid flags and tick text all come from the
 * axis, so they reflect its last recalculate. The paint colour is restored afterwards.
 */
package com.zendeno.frontend.chart;

import com.welneria.framework.gui.scroll.CachedView;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

public class AxisPainter extends ChartMargins {
  private static final int MAJOR_TICK_LENGTH = 5;
  private static final int ARROW_POINT_COUNT = 3;
  private static final int TICK_LENGTH = 5;
  private static final int LABEL_OFFSET = 10;
  private static final int LABEL_GAP = 5;
  private static final int AXIS_WIDTH = 8;
  private static final int ARROW_HALF_WIDTH = (int) Math.ceil(AXIS_WIDTH / 2.0);

  private static final double QUARTER_TURN = Math.toRadians(90);

  private ValueAxis axis;
  private Line2D line;
  private Polygon arrowHead;

  public AxisPainter(ValueAxis axis) {
    super(axis);
    this.axis = axis;
    line = new Line2D.Double();
    // Triangle with its tip at (0, 5), where the unstacked axis line ends, and base corners at
    // (±4, 13).
    arrowHead = new Polygon(new int[] {-ARROW_HALF_WIDTH, 0, ARROW_HALF_WIDTH},
                            new int[] {AXIS_WIDTH + MAJOR_TICK_LENGTH, MAJOR_TICK_LENGTH, AXIS_WIDTH + MAJOR_TICK_LENGTH},
                            ARROW_POINT_COUNT);
  }

  public int getTotalWidth() {
    return getMarginWidth() + TICK_LENGTH + LABEL_GAP;
  }

  @Override
  protected void paint(CachedView r, Graphics2D graphics) {
    Color grabGraphicsColor = graphics.getColor();
    graphics.setColor(AbstractTimeRuler.LABEL_COLOR);
    drawAxisLine(r, graphics);
    drawAxisTitle(r, graphics);
    graphics.setColor(grabGraphicsColor);
  }

  private void drawAxisLine(CachedView r, Graphics2D graphics) {
    int tickRightX = r.getWidth() - getMarginWidth();
    boolean stacked = axis.isStacked();
    line.setLine(tickRightX, r.getHeight(), tickRightX, stacked ? 0 : MAJOR_TICK_LENGTH);
    graphics.draw(line);
    if (!stacked) {
      // The shared polygon is moved to the axis and back so it stays at the origin for the next
      // paint.
      arrowHead.translate(tickRightX, 0);
      graphics.draw(arrowHead);
      graphics.fill(arrowHead);
      arrowHead.translate(-tickRightX, 0);
    }
  }

  private void drawAxisTitle(CachedView r, Graphics2D graphics) {
    FontMetrics fontMetrics = graphics.getFontMetrics();
    // Labels every step-th tick: font height 15, leading 2 and spacing 10 give 15/8 + 1 = 2,
    // labelling every second tick, while spacing 20 gives 1 and labels all of them. The max(1, …)
    // keeps the divisor positive.
    int step = fontMetrics.getHeight() / Math.max(1, axis.getGridSpacing() - fontMetrics.getLeading()) + 1;
    int leftX = Integer.MAX_VALUE;
    for (int i = 1; i <= axis.getUnitCount(); ++i) {
      leftX = Math.min(leftX, drawTick(i, r, graphics, i % step == 0));
    }

    String axisTitle = axis.getAxisTitle();
    // leftX stays at Integer.MAX_VALUE when there are no ticks, and then the title is skipped.
    if (axisTitle != null && leftX < Integer.MAX_VALUE) {
      Rectangle2D stringBounds = fontMetrics.getStringBounds(axisTitle, graphics);
      graphics.rotate(-QUARTER_TURN);
      // In the rotated space x runs up the axis: a zoom view height of 200 and a title width of 60
      // give -130, so the title spans screen y 130 to 70 and is centred at 100.
      int centerY = -(getChart().getZoomView().getHeight() + (int) stringBounds.getWidth()) / 2;
      graphics.drawString(axisTitle, centerY, leftX - LABEL_OFFSET);
      graphics.rotate(QUARTER_TURN);
    }
  }

  private int drawTick(int index, CachedView r, Graphics2D graphics, boolean showLabel) {
    int tickRight = r.getWidth() - getMarginWidth() - 1;
    int tickLeft = tickRight - TICK_LENGTH;
    int y = r.getHeight() - index * axis.getGridSpacing();
    line.setLine(tickLeft, y, tickRight, y);
    graphics.draw(line);
    drawBaseLine(graphics, tickRight, y);
    if (axis.isMajorGridShown()) {
      int gridLeftX = tickRight + 2;
      int gridRightX = r.getWidth();
      Color color = graphics.getColor();
      graphics.setColor(AbstractTimeRuler.TICK_COLOR);
      line.setLine(gridLeftX, y, gridRightX, y);
      graphics.draw(line);
      graphics.setColor(color);
      if (axis.isMinorGridShown()) {
        axis.drawMinorGrid(graphics, gridLeftX, gridRightX, y);
      }
    }
    if (showLabel) {
      String text = axis.formatTick(index, false);
      Rectangle2D stringBounds = graphics.getFontMetrics().getStringBounds(text, graphics);
      // Labels end LABEL_GAP left of the tick and drop a third of their height to sit near it; the
      // returned left edge places the title.
      int textLeftX = tickLeft - LABEL_GAP - (int) stringBounds.getWidth();
      graphics.drawString(text, textLeftX, y + (int) stringBounds.getHeight() / 3);
      return textLeftX;
    } else {
      return tickLeft - LABEL_GAP;
    }
  }

  private void drawBaseLine(Graphics2D graphics, int tickRight, int y) {
    axis.drawMinorGrid(graphics, tickRight - 3, tickRight, y);
  }

  public int getTickLength() {
    // Reserved at the top of the view by ValueAxis.recalculate: 5 when stacked, 20 otherwise.
    return axis.isStacked() ? TICK_LENGTH : 20;
  }

  @Override
  public boolean isFillCorner() {
    return true;
  }
}
