/*
 * Paints the horizontal axis header for an AbstractTimeRuler and takes all its geometry from the
 * chart. paint fills the clip with the background, then drawTicks draws major ticks with labels,
 * minor ticks and optional grid lines, and finally hands markers and the cursor back to the chart.
 * formatTime picks a label style: compact scale shows whole seconds plus one, elapsed time shows
 * minutes and seconds with a fraction, and duration or memory uses the largest fitting unit. The
 * height is fixed in the constructor from a label height plus the tick length.
 */
package com.zendeno.frontend.chart;

import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.scroll.CachedView;
import com.welneria.framework.gui.scroll.PreferredSizeSource;
import com.welneria.framework.gui.scroll.ToolTipProvider;
import com.zendeno.frontend.view.graph.chart.unit.DurationUnit;
import com.zendeno.frontend.view.graph.chart.unit.TimeScale;
import com.zendeno.frontend.view.graph.chart.unit.ValueMode;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Line2D;
import java.util.Map;

import javax.swing.JLabel;

public class TimeAxisRenderer implements PreferredSizeSource, ToolTipProvider {
    private static final int TICK_LENGTH = 8;
    private static final int MINOR_TICK_LENGTH = 3;
    private static final Color MINOR_TICK_COLOR = AbstractTimeRuler.GRID_COLOR;

    private AbstractTimeRuler<?> chart;
    private int height;

    public TimeAxisRenderer(AbstractTimeRuler<?> chart) {
        this.chart = chart;
        // One text line plus the tick length, then rounded. 19 + 8 = 27 becomes 28, while an exact
        // 24 still grows by 4 to 28.
        height = new JLabel(" ").getPreferredSize().height + TICK_LENGTH;
        // round up to the next multiple of 4
        height += 4 - (height % 4);
    }

    public int getHeight() {
        return height;
    }

    @Override
    public String getToolTipText(Point point) {
        ChartDataSource dataSource = chart.getView().getDataSource();
        // The tooltip is the data source's row label at the mouse x, or none without a data
        // source.
        return dataSource == null ? null : dataSource.getRowLabel(point.x);
    }

    @Override
    public void paint(CachedView source, Graphics2D g) {
        // Shifts the origin past the left margin, so later clip bounds and tick positions are
        // relative to the chart start.
        g.translate(chart.getLeftMargin(), 0);

        Object oldRenderingHint = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        Rectangle clipRect = g.getClipBounds();
        Color oldColor = g.getColor();
        g.setColor(SwingUtils.getControlBackgroundColor());
        g.fill(clipRect);
        g.setColor(oldColor);

        int chartX1 = chart.getVisibleStart(clipRect, true);
        int chartX2 = chart.getVisibleEnd(clipRect, true);

        drawTicks(g, chartX1, chartX2);

        // The previous antialiasing hint is restored only if one was set.
        if (oldRenderingHint != null) {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldRenderingHint);
        }
    }

    @Override
    public Dimension getCornerSize() {
        // The corner is 100 pixels wide and as tall as the axis.
        return new Dimension(100, height);
    }

    protected String formatTime(int time, int withTenths) {
        StringBuffer buf = new StringBuffer();
        if (chart.isCompactScale()) {
            // Compact scale shows rounded seconds plus one. For example, 2400 gives 2 + 1 = "3".
            buf.append((Math.round(time / 1000.0) + 1));
        } else {
            ValueMode unit = chart.getDefaultUnit();
            switch (unit) {
                case ELAPSED_TIME:
                    // The precision passed on is the chart's tick exponent minus withTenths.
                    appendElapsed(buf, time, chart.getTickExponent() - withTenths);
                    break;
                case DURATION:
                case MEMORY:
                    appendDuration(buf, unit, time, withTenths);
                    break;
                default:
                    // Units other than these three are rejected with an exception.
                    throw new IllegalStateException(unit.name());
            }
        }
        return buf.toString();
    }

    protected void appendElapsed(
            StringBuffer buf, int time, int precision) {
        Map levels = chart.getLevelScales();

        double minuteMultiplier = (Double) levels.get(TimeScale.MINUTES);
        double secondMultiplier = (Double) levels.get(TimeScale.SECONDS);
        double thousandthMultiplier = (Double) levels.get(TimeScale.MILLISECONDS);

        // Splits time into minutes, seconds and thousandths using the chart's level scales. For
        // example, with scales 60000, 1000 and 1, time 125430 gives 2, 5 and 430.
        int minutes = (int) (time / minuteMultiplier);
        int remainingTime = time - (int) (1l * minutes * minuteMultiplier);

        int seconds = (int) (remainingTime / secondMultiplier);
        remainingTime -= (int) (seconds * secondMultiplier);

        int thousands = (int) (remainingTime / thousandthMultiplier);

        buf.append(minutes);
        // When precision exceeds the zoom level by more than 4, only "N min" is shown. Otherwise
        // the form is m:ss followed by up to 3 decimals.
        if (precision > chart.getExactZoomLevel() + 4) {
            buf.append(" min");
        } else {
            buf.append(':');
            if (seconds < 10) {
                buf.append('0');
            }
            buf.append(seconds);

            // For example, zoom level 0 with precision 1 gives 2 decimals, so the result is
            // "2:05.43".
            int decimalPlaces = chart.getExactZoomLevel() + 3 - precision;
            if (decimalPlaces > 0) {
                char[] digits = String.valueOf(thousands).toCharArray();
                char[] thousandthsString = new char[]{'0', '0', '0'};
                int digitCount = Math.min(digits.length, 3);
                // Left-pads the thousandths to three digits, so 43 becomes "043" and two decimals
                // show ".04".
                System.arraycopy(digits, 0, thousandthsString, 3 - digitCount, digitCount);

                buf.append('.');
                decimalPlaces = Math.min(3, decimalPlaces);
                for (int i = 0; i < decimalPlaces; i++) {
                    buf.append(thousandthsString[i]);
                }
            }
        }
    }

    protected void appendDuration(
            StringBuffer buf, ValueMode modeByApi, int value, int withTenths) {
        double maxValue = chart.getRangeEnd();
        // The unit list comes from the mode's enum constants. The loop walks them from last to
        // first.
        DurationUnit[] units = (DurationUnit[]) modeByApi.getUnitClass().getEnumConstants();
        Map levels = chart.getLevelScales();

        // use the largest unit that yields a non-zero value
        for (int i = units.length - 1; i >= 0; i--) {
            DurationUnit timeUnit = units[i];
            double multiplier = (Double) levels.get(timeUnit);
            int n = (int) (value / multiplier);
            if (n > 0) {
                // With withTenths above 0, a unit is only used when the range end in that unit
                // reaches 10^withTenths. For example, withTenths 1 and a range of 7 units skips to
                // the next unit. If no unit qualifies, nothing is appended and the label is empty.
                if (withTenths == 0 || (int) (maxValue / multiplier) >= Math.pow(10, withTenths)) {
                    buf.append(n);
                    buf.append(' ');
                    buf.append(timeUnit.getAbbreviation());
                    break;
                }
            }
        }
    }

    private void drawTicks(Graphics2D g, int chartX1, int chartX2) {
        int majorTickInterval = chart.getMajorTickInterval();
        // A zero interval returns before the markers and cursor too, so nothing beyond the
        // background is drawn.
        if (majorTickInterval == 0) {
            return;
        }

        double multiplier = chart.getValuePerPixel();
        Line2D line = new Line2D.Double();
        // The start is aligned down to a major multiple. For a negative chartX1, Java's remainder
        // is negative, so it rounds toward zero instead: -1250 with 500 starts at -1000.
        for (int i = chartX1 - (chartX1 % majorTickInterval); i <= chartX2; i += majorTickInterval) {
            int x = (int) (i / multiplier);

            if (!chart.isCompactScale()) {
                // Value 0 gets a full-height tick line, and every major position gets a short
                // tick. Compact scale draws no major tick lines, only the labels.
                if (i == 0) {
                    line.setLine(x, 0, x, height);
                    Color oldColor = g.getColor();
                    g.setColor(AbstractTimeRuler.TICK_COLOR);
                    g.draw(line);
                    g.setColor(oldColor);
                }
                Color oldColor = g.getColor();
                g.setColor(AbstractTimeRuler.LABEL_COLOR);
                line.setLine(x, 0, x, TICK_LENGTH);
                g.draw(line);
                g.setColor(oldColor);
            }

            drawMinorTicks(g, x, line);
            drawLabel(g, x, i);
        }

        // Markers are painted only in time-scale mode with a data source. The cursor is painted
        // whenever ticks were drawn.
        if (chart.isTimeScaleMode() && chart.getView().getDataSource() != null) {
            chart.paintMarkers(g, chartX1, chartX2, height);
        }
        chart.paintCursor(g, chartX1, chartX2, height);
    }

    private void drawLabel(Graphics2D g, int x, int time) {
        String label = formatTime(time, 0);
        FontMetrics metrics = g.getFontMetrics();
        int width = metrics.stringWidth(label);
        int ascent = metrics.getAscent();

        // Labels are centered on x, so the label at 0 is shown only when a left margin gives it
        // room.
        if (chart.getLeftMargin() > 0 || time > 0) {
            Color oldColor = g.getColor();
            g.setColor(AbstractTimeRuler.LABEL_COLOR);
            // The baseline sits one ascent below the tick, so the text starts just under it.
            g.drawString(label, x - width / 2, TICK_LENGTH + ascent);
            g.setColor(oldColor);
        }
    }

    private void drawMinorTicks(Graphics2D g, int chartX, Line2D line) {
        int majorTickInterval = chart.getMajorTickInterval();
        int minorTickInterval = chart.getMinorTickInterval();

        if (chart.isCompactScale() || minorTickInterval == 0) {
            return;
        }
        boolean showGrid = chart.hasMajorAndMinorTicks();
        double multiplier = chart.getValuePerPixel();
        // skip minor ticks that would be closer than 5 pixels
        if (minorTickInterval / multiplier < 5.0) {
            return;
        }
        for (int i = minorTickInterval; i < majorTickInterval; i += minorTickInterval) {
            int x = chartX + (int) (i / multiplier);
            line.setLine(x, 0, x, MINOR_TICK_LENGTH);
            Color oldColor = g.getColor();
            g.setColor(AbstractTimeRuler.LABEL_COLOR);
            g.draw(line);

            // The grid continues below the short minor tick down to the full axis height.
            if (showGrid) {
                line.setLine(x, MINOR_TICK_LENGTH + 1, x, height);
                g.setColor(MINOR_TICK_COLOR);
                g.draw(line);
            }
            g.setColor(oldColor);
        }
    }

}
