/*
 * Draws the horizontal value axis of a chart owned by a ChartModel, which supplies every number
 * the axis uses: offset, scale, tick and sub-tick spacing, unit scales, precision and metric kind.
 * paint sets up the graphics and calls drawTicks, which draws each major tick with drawSubTicks
 * and drawLabel and then hands the visible range to the owner's marker and overlay painting.
 * formatLabel picks the text format: a 1-based index for sequential charts, otherwise elapsed or
 * unit-scaled text. Tooltips come from the owner's panel's TickFormatter, not from formatLabel.
 */
package com.zendeno.frontend.histogram;

import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.LafMetrics;
import com.welneria.framework.gui.zoom.CornerSpec;
import com.welneria.framework.gui.zoom.ZoomAxis;
import com.welneria.framework.gui.zoom.ZoomCanvas;
import com.welneria.framework.gui.zoom.ZoomUtils;
import com.zendeno.frontend.units.ElapsedUnit;
import com.zendeno.frontend.units.MetricKind;
import com.zendeno.frontend.units.UnitScale;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Line2D;
import java.util.Map;

public class AxisRenderer implements CornerSpec, ZoomAxis
{
  private static final int TICK_LENGTH = 8;
  private static final int SUBTICK_LENGTH = 3;
  private static final Color GRID_COLOR = ChartModel.GRID_COLOR;

  private ChartModel<?> owner;
  private int height;

  /**
   * The height is font height plus tick length, rounded up to the next multiple of 4; an exact
   * multiple still gains 4, so 13 + 8 = 21 becomes 24 and 20 also becomes 24.
   */
  public AxisRenderer(ChartModel<?> owner)
  {
    this.owner = owner;
    height = GuiUtils.unscaleInt(LafMetrics.getFontHeight()) + TICK_LENGTH;
    // Make height be divisible by 4
    height += 4 - height % 4;
  }

  public int getHeight()
  {
    return height;
  }

  public ChartModel<?> getOwner()
  {
    return owner;
  }

  /**
   * Returns null when the panel has no TickFormatter; otherwise the formatter receives the raw x
   * coordinate.
   */
  @Override public String getToolTipText(Point p)
  {
    TickFormatter formatter = owner.getPanel().getTickFormatter();
    return formatter == null ? null : formatter.format(p.x);
  }

  /**
   * The clip is filled with the lazy text colour before ticks are drawn, and the clip edges are
   * turned into values through the owner so that only visible ticks are walked.
   */
  @Override public void paint(ZoomCanvas canvas, Graphics2D g)
  {
    ZoomUtils.scale(g);
    g.translate(owner.getOffset(), 0);
    Object antialiasing = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

    Rectangle r = g.getClipBounds();
    Color oldColor = g.getColor();
    g.setColor(GuiUtils.getLazyTextColor());
    g.fill(r);
    g.setColor(oldColor);
    drawTicks(g, owner.getStartValue(r, true), owner.getEndValue(r, true));

    // The previous antialiasing hint is put back only when one was set, so an unset hint stays
    // switched on after painting.
    if (antialiasing != null)
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, antialiasing);
  }

  /**
   * The width of 100 is fixed; only the height, kept unscaled from the constructor, goes through
   * GuiUtils.scaleInt.
   */
  @Override public Dimension getPreferredSize()
  {
    return new Dimension(100, GuiUtils.scaleInt(height));
  }

  /**
   * Sequential charts label by index: scaled / 1000 is rounded and 1 is added, so 2000 and 2499
   * both give "3". Other charts choose by metric kind, and an unknown kind throws
   * IllegalStateException.
   */
  protected String formatLabel(int scaled, int selectedResolution)
  {
    StringBuffer buffer = new StringBuffer();
    if (owner.isSequential())
    {
      int theNumber = (int) (Math.round(scaled / 1000.0)) + 1;
      buffer.append(theNumber);
    }
    else
    {
      MetricKind kind = owner.getMetricKind();
      switch (kind)
      {
        case DURATION:
        case MEMORY:
        case COUNT:
          appendScaled(buffer, kind, scaled, selectedResolution);
          break;
        case ELAPSED_TIME:
          // For elapsed time the precision passed on is the owner's resolution minus the selected
          // resolution, while scaled kinds get the selected resolution unchanged.
          appendElapsed(buffer, scaled, owner.getResolution() - selectedResolution);
          break;
        default:
          throw new IllegalStateException(kind.name());
      }

    }

    return buffer.toString();
  }

  /**
   * Splits the value into minutes, seconds and milliseconds using the owner's unit scales. With
   * scales of 60000, 1000 and 1, the value 125430 gives 2 minutes, 5 seconds and 430 ms.
   */
  protected void appendElapsed(StringBuffer buffer, int scaled, int additionalPrecision)
  {
    Map map = owner.getUnitScales();
    double minuteScale = (Double) map.get(ElapsedUnit.MINUTES);
    double secondScale = (Double) map.get(ElapsedUnit.SECONDS);
    double milliScale = (Double) map.get(ElapsedUnit.MILLISECONDS);
    int minutes = (int) (scaled / minuteScale);
    // Ensure the long calculation
    int remainder = scaled - (int) (1L * minutes * minuteScale);
    int seconds = (int) (remainder / secondScale);
    remainder = remainder - (int) (seconds * secondScale);
    int millis = (int) (remainder / milliScale);

    buffer.append(minutes);

    // When coarse enough only whole minutes are shown; otherwise the form is m:ss with up to three
    // millisecond digits.
    if (additionalPrecision > owner.getPrecision() + 4)
    {
      buffer.append(" min");
    }
    else
    {
      buffer.append(':');
      if (seconds < 10)
        buffer.append('0');
      buffer.append(seconds);

      // Milliseconds are left-padded to three characters and then cut to the allowed digits: with
      // precision 0 and additionalPrecision 1, two digits remain, so 430 ms prints ".43" and 7 ms
      // prints ".00".
      int millisDigits = owner.getPrecision() + 3 - additionalPrecision;
      if (millisDigits > 0)
      {
        char[] millisParts = String.valueOf(millis).toCharArray();
        char[] formatted = { '0', '0', '0' };
        int len = Math.min(millisParts.length, 3);
        System.arraycopy(millisParts, 0, formatted, 3 - len, len);

        buffer.append('.');
        millisDigits = Math.min(3, millisDigits);
        for (int i = 0; i < millisDigits; i++)
          buffer.append(formatted[i]);
      }
    }
  }

  /**
   * Walks the kind's enum constants from last declared to first and appends "value symbol" for the
   * first unit that yields a whole value above zero. When additionalPrecision is non-zero, the
   * axis maximum in that unit must also reach 10^additionalPrecision. If no unit qualifies, as for
   * a value of 0, nothing is appended and the label is empty.
   */
  protected void appendScaled(StringBuffer buffer, MetricKind kind, int scaled, int additionalPrecision)
  {
    double max = owner.getMaxAxisValue();

    UnitScale[] scales = (UnitScale[]) kind.getType().getEnumConstants();
    Map map = owner.getUnitScales();
    for (int i = scales.length - 1; i >= 0; i--)
    {
      UnitScale scale = scales[i];
      double value = (Double) map.get(scale);
      int scaledValue = (int) (scaled / value);
      if (scaledValue > 0)
      {
        if (additionalPrecision == 0
            || (int) (max / value) >= Math.pow(10, additionalPrecision))
        {
          buffer.append(scaledValue);
          buffer.append(' ');
          buffer.append(scale.getSymbol());
          break;
        }
      }
    }
  }

  /**
   * A tick spacing of 0 returns at once, so markers and the overlay are skipped as well.
   */
  private void drawTicks(Graphics2D g, int from, int to)
  {
    int tick = owner.getTickSpacing();
    if (tick == 0)
      return;

    double scale = owner.getScale();
    Line2D line = new Line2D.Double();

    // Aligns the first tick to a multiple of the spacing, e.g. from 2350 with tick 1000 starts at
    // 2000.
    int firstTick = from - from % tick;
    for (int i = firstTick; i <= to; i += tick)
    {
      int x = (int) (i / scale);
      // Sequential charts get no major tick marks or zero line, only labels.
      if (!owner.isSequential())
      {
        if (i == 0)
        {
          line.setLine(x, 0, x, height);

          Color oldColor = g.getColor();
          g.setColor(ChartModel.ZERO_LINE_COLOR);
          g.draw(line);
          g.setColor(oldColor);
        }

        Color oldColor = g.getColor();
        g.setColor(ChartModel.TICK_COLOR);
        line.setLine(x, 0, x, TICK_LENGTH);
        g.draw(line);
        g.setColor(oldColor);
      }

      drawSubTicks(g, x, line);

      drawLabel(g, x, i);
    }

    if (owner.isMarkersVisible())
    {
      // Markers are painted only when the owner shows them and the panel has a TickFormatter.
      TickFormatter formatter = owner.getPanel().getTickFormatter();
      if (formatter != null)
      {
        owner.paintMarkers(g, from, to, height);
      }
    }

    owner.paintOverlay(g, from, to, height);
  }

  /**
   * The label is centred on x with its baseline just under the tick. At tick 0 it is drawn only
   * when the owner's offset is positive.
   */
  private void drawLabel(Graphics2D g, int x, int tickPos)
  {
    String string = formatLabel(tickPos, 0);
    FontMetrics fm = g.getFontMetrics();
    int width = fm.stringWidth(string);
    int height = fm.getAscent();
    if (owner.getOffset() > 0 || tickPos > 0)
    {
      Color oldColor = g.getColor();
      g.setColor(ChartModel.TICK_COLOR);
      g.drawString(string, x - width / 2, TICK_LENGTH + height);
      g.setColor(oldColor);
    }
  }

  /**
   * Sub-ticks fill the gap after one major tick, at subTick, 2·subTick and so on below tick. They
   * are skipped when spaced under 5 pixels, e.g. subTick 200 at scale 50 gives 4 px. The Line2D
   * from drawTicks is reused.
   */
  private void drawSubTicks(Graphics2D g, int x, Line2D line)
  {
    int tick = owner.getTickSpacing();
    int subTick = owner.getSubTickSpacing();
    if (owner.isSequential() || subTick == 0)
      return;

    boolean draw = owner.isGridVisible();
    double scale = owner.getScale();
    if (subTick / scale < 5)
      return;

    for (int j = subTick; j < tick; j += subTick)
    {
      int sx = x + (int) (j / scale);
      line.setLine(sx, 0, sx, SUBTICK_LENGTH);

      Color oldColor = g.getColor();
      g.setColor(ChartModel.TICK_COLOR);
      g.draw(line);
      if (draw)
      {
        // Grid lines start at y 4, just below the short sub-tick mark, and run to the axis height.
        line.setLine(sx, 4, sx, height);
        g.setColor(GRID_COLOR);
        g.draw(line);
      }
      g.setColor(oldColor);
    }
  }
}
