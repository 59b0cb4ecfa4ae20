/*
 * Maps values to a vertical pixel scale, linear or, where a subclass turns on isLogScale,
 * logarithmic. recalculate runs on every track call and picks a power-of-ten unit, the number of
 * units covering the maximum and the pixel spacing per unit. valueToY, grid drawing, label sizing
 * and formatting, and the cursor read-out all use those values, as does the AxisPainter created
 * for the margin. Subclasses supply the maximum, a fallback for a zero maximum, the unit suffix
 * and extra painting.
 */
package com.zendeno.frontend.chart;

import com.zendeno.frontend.menu.ActiveViewHolder;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.chart2.ChartRenderer;
import com.zendeno.views.options.GridlineType;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Line2D;
import java.text.DecimalFormat;
import java.util.List;

import javax.swing.JLabel;

public abstract class ValueAxis<F extends ActiveViewHolder> extends IntervalSelectionChart<F> implements ChartRenderer.RenderScale {
  private static final DecimalFormat compactFormat = new DecimalFormat("#0.#");
  private static final DecimalFormat preciseFormat = new DecimalFormat("#0.##");
  private static final DecimalFormat tenthsFormat = new DecimalFormat("#0.0");
  private static final DecimalFormat hundredthsFormat = new DecimalFormat("#0.00");
  /**
   * Minor lines sit at each fifth of a grid band on a linear scale.
   */
  private static final float[] gridFractions = {0.2f, 0.4f, 0.6f, 0.8f};
  /**
   * Log-scale minor line offsets, 2 − log10(p) of a band; toLogScale(50) ≈ 0.301.
   */
  private static final float[] logGridFractions = {toLogScale(90), toLogScale(80), toLogScale(70),
          toLogScale(60), toLogScale(50), toLogScale(40), toLogScale(30), toLogScale(20)};
  private static final double thousand = 1000;
  private static final DecimalFormat scientificFormat = new DecimalFormat("0E0");
  /**
   * Height of a one-space label, reserved in getLabelWidth when the axis has a title.
   */
  private static final int labelHeight = new JLabel(" ").getPreferredSize().height;

  private long unitValue;
  private int unitCount;
  private int gridSpacing;
  /**
   * Pixels per value, set by recalculate alongside gridSpacing.
   */
  private double scale2;

  private static float toLogScale(double val) {
    return (float) (2 - Math.log10(val));
  }

  protected ValueAxis(PopupChartPanel<F, ?> parent) {
    super(parent);
  }

  /**
   * Fallback maximum that recalculate uses when getMaxValue returns 0.
   */
  protected abstract long createScrollPanel();

  protected abstract long getMaxValue();

  protected abstract String getUnitSuffix();

  protected abstract void paintExtras(Graphics2D graphics, int topY, int bottomY, List<Runnable> hotspotRenderers);

  protected boolean isMajorGridShown() {
    GridlineType type = getController().getIntervals().getGridlines();
    return type == GridlineType.MAJOR || type == GridlineType.MAJOR_AND_MINOR;
  }

  protected boolean isMinorGridShown() {
    // Minor lines appear only with MAJOR_AND_MINOR, so they never show without major lines.
    return getController().getIntervals().getGridlines() == GridlineType.MAJOR_AND_MINOR;
  }

  @Override
  public boolean isFitHeight() {
    return true;
  }

  @Override
  public void track(int x, int y) {
    super.track(x, y);
    recalculate();
  }

  public void recalculate() {
    int oldSpacing = gridSpacing;
    double oldScale = scale2;

    long max = getMaxValue();
    if (max == 0) {
      max = createScrollPanel();
    }
    if (isLogScale()) {
      max = toLogPosition(max);
    }
    // Example: max 4500 with unitValue 1000 gives unitCount 4 + 1 = 5; a view height of 520 less a
    // tick length of 20 gives gridSpacing 100 and scale2 0.1 pixels per value.
    unitValue = (long) Math.pow(10, (int) (LOG10_RECIPROCAL * Math.log(max)));
    unitCount = (int) ((max / unitValue) + (max % unitValue == 0 ? 0 : 1));
    gridSpacing = (getViewHeight() - getAxisRenderer2().getTickLength()) / unitCount;
    scale2 = 1.0 * gridSpacing / unitValue;

    // The refresh runs only when spacing or scale changed, so track calls that leave them as they
    // were trigger no repaint.
    if (gridSpacing != oldSpacing || scale2 != oldScale)
      getZoomView().refresh();
  }

  private int toLogPosition(long max) {
    // Log position is 1000 × (1 + log10(v)), so 100 becomes 3000.
    return (int) (1000 * (1 + Math.log10(max)));
  }

  protected long getUnitValue() {
    return unitValue;
  }

  protected int getUnitCount() {
    return unitCount;
  }

  protected int getGridSpacing() {
    return gridSpacing;
  }

  protected long describeAt(int mult) {
    return mult * unitValue;
  }

  protected boolean isLogScale() {
    return false;
  }

  @Override
  protected void paintContent(Graphics2D graphics, int topY, int bottomY, List<Runnable> hotspotRenderers) {
    Rectangle clipBounds = graphics.getClipBounds();
    int left = clipBounds.x;
    drawGrid(graphics, left, topY, bottomY);
    paintExtras(graphics, topY, bottomY, hotspotRenderers);
    // The grid is drawn first so extras, markers and inherited content paint over it; markers are
    // drawn only when the entire view is selected.
    if (isEntireViewSelected())
      paintMarkers(graphics, topY, bottomY, getViewHeight());
    super.paintContent(graphics, topY, bottomY, hotspotRenderers);
  }

  protected void drawGrid(Graphics2D graphics, int left, int topY, int bottomY) {
    int height = getViewHeight();
    drawSelectionBars(graphics, topY, bottomY, height);

    if (isMajorGridShown()) {
      boolean showMinorGrid = isMinorGridShown();
      int zoomLeftX = left;
      int zoomRightX = zoomLeftX + graphics.getClipBounds().width;

      Line2D scratchLine = getScratchLine();
      for (int i = 1; i <= unitCount; ++i) {
        // Major line i sits i grid spacings above the bottom and spans the clip width.
        int y = height - i * gridSpacing;
        Color color = graphics.getColor();
        graphics.setColor(TICK_COLOR);
        scratchLine.setLine(zoomLeftX, y, zoomRightX, y);
        graphics.draw(scratchLine);
        graphics.setColor(color);
        if (showMinorGrid) {
          drawMinorGrid(graphics, zoomLeftX, zoomRightX, y);
        }
      }
    }
  }

  protected void drawMinorGrid(Graphics2D graphics, int zoomLeftX, int zoomRightX, int y) {
    boolean logScale = isLogScale();
    // Skipped when bands are narrower than 20 pixels (30 on a log scale), and on a log scale for
    // the lowest band; the fractions are measured downward from the major line at y.
    if (gridSpacing < (logScale ? 30 : 20) || (logScale && y + gridSpacing >= (getViewHeight() - 1))) {
      return;
    }
    float[] fractions = logScale ? logGridFractions : gridFractions;
    Line2D scratchLine = getScratchLine();
    for (float fraction : fractions) {
      int fractionY = y + (int) (fraction * gridSpacing);
      Color color = graphics.getColor();
      graphics.setColor(GRID_COLOR);
      scratchLine.setLine(zoomLeftX, fractionY, zoomRightX, fractionY);
      graphics.draw(scratchLine);
      graphics.setColor(color);
    }
  }

  protected AxisPainter createAxisRenderer2() {
    return new AxisPainter(this);
  }

  protected AxisPainter getAxisRenderer2() {
    AxisPainter renderer = (AxisPainter) super.getAxisRenderer();
    assert renderer != null;
    return renderer;
  }

  @Override
  protected int getLabelWidth() {
    // getGraphics yields null when the component is not displayable, giving width 0; otherwise the
    // top label's width, the renderer's margins and room for a rotated title are summed, and the
    // graphics context is disposed.
    Graphics graphics = getGraphics();
    if (graphics != null) {
      try {
        return (int) graphics.getFontMetrics().getStringBounds(formatTick(unitCount, true), graphics).getWidth()
                + getAxisRenderer2().getLeftMargin() + getAxisRenderer2().getTotalWidth() + (getAxisTitle() != null ? labelHeight : 0);
      } finally {
        graphics.dispose();
      }
    }
    return 0;
  }

  protected String getAxisTitle() {
    return null;
  }

  public String formatTick(int unit, boolean padding) {
    StringBuilder sb = new StringBuilder();
    // The tick label is unit × unitValue, abbreviated, followed by a space and the suffix if there
    // is one.
    sb.append(formatAbbreviated(describeAt(unit), true, true, padding));
    sb.append(' ');
    String unit1 = getUnitSuffix();
    if (unit1 != null) {
      sb.append(unit1);
    }
    return sb.toString();
  }

  public String formatValue(long value) {
    // Long.MIN_VALUE stands for no value and formats as empty; the suffix must be non-null here.
    if (value == Long.MIN_VALUE)
      return "";
    StringBuilder sb = new StringBuilder();
    appendValue(value, sb, false);
    String unit = getUnitSuffix();
    if (unit.length() > 0) {
      sb.append(' ');
      sb.append(unit);
    }
    return sb.toString();
  }

  private void appendValue(long value, StringBuilder builder, boolean showDecimal) {
    long unitValue1 = describeAt(1);
    long unitValue2 = getUnitValue();
    // With the base describeAt, describeAt(1) equals unitValue, so this branch runs only when a
    // subclass overrides describeAt.
    if (isScaled()) {
      double fraction = 1.0 * value * unitValue1 / unitValue2;
      String text = formatNumber(fraction, showDecimal);
      builder.append(text);
    } else {
      String text = formatAbbreviated(value, false, true, false);
      builder.append(text);
    }
  }

  protected boolean isScaled() {
    return describeAt(1) != getUnitValue();
  }

  protected String formatNumber(double fraction, boolean showDecimal) {
    DecimalFormat format = pickFormat(fraction, showDecimal);
    return format.format(fraction);
  }

  private DecimalFormat pickFormat(double fraction, boolean showDecimal) {
    // 2.5 formats as 2.5, or as 2.50 with showDecimal; 150 formats as 150, or as 150.0.
    if (fraction >= 100) {
      return showDecimal ? tenthsFormat : compactFormat;
    } else {
      return showDecimal ? hundredthsFormat : preciseFormat;
    }
  }

  @Override
  public int valueToY(long value) {
    // Example: value 2000 with scale2 0.1 in a 520-pixel view maps to y 320; zero stays 0 on a log
    // scale because log10(0) is undefined.
    if (isLogScale()) {
      value = value == 0 ? 0 : toLogPosition(value);
    }
    return getViewHeight() - (int) (scale2 * value);
  }

  @Override
  protected void onCursorSet(Point point) {
    String text = null;
    String value = formatAt(point);
    // Value under the cursor; the read-out is built only while this lies within the axis range and
    // formatAt returns a value, otherwise null label text is set.
    int unitNumber = (int) (1.0F * (getViewHeight() - point.y) / scale2);
    if (value != null && unitNumber >= 0 && unitNumber < unitCount * unitValue) {
      StringBuilder label = new StringBuilder();
      label.append(isCompactScale() ? FrontendMessages.getMessage("number.label") : getDefaultUnit().getLabel());
      label.append(" ");
      label.append(value);
      label.append(" / ");
      label.append(FrontendMessages.getMessage("y.axis.label"));
      label.append(" ");
      appendValue(unitNumber, label, true);
      String unit = getUnitSuffix();
      if (unit.length() > 0) {
        label.append(' ');
        label.append(unit);
      }
      text = label.toString();
    }

    getDataModel().clearSelection().setLabelText(text);
  }

  public String formatAbbreviated(long value, boolean round, boolean showDecimal, boolean abbreviate) {
    if (isLogScale()) {
      // convert the log-scale position back to the plain value
      value = (long) Math.pow(10, value / thousand - 1);
    }
    // Values of a million or more use one-digit scientific notation when showDecimal is set, e.g.
    // 3000000 as 3E6.
    if (showDecimal && value >= 1000000) {
      return abbreviate ? "100000" : scientificFormat.format(value);
    } else {
      return String.valueOf(value);
    }
  }

  public boolean isStacked() {
    return false;
  }

  @Override
  protected ChartMargins getAxisRenderer() {
    return getAxisRenderer2();
  }

  @Override
  protected ChartMargins createAxisRenderer() {
    return createAxisRenderer2();
  }
}
