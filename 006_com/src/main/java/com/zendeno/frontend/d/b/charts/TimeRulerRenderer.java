/*
 * Draws the time ruler header of a TimelinePanel: a white background, major ticks with labels,
 * minor ticks with optional grid lines, and bookmark lines. Tick spacing, unit sizes and label
 * mode all come from the graph, and positions in units are turned into pixels by dividing by
 * getPixelsPerUnit. Labels follow one of three formats, chosen by the graph's label-override and
 * selectable flags. Tooltips and bookmarks come from the graph context's timeline, and both are
 * skipped when it is null.
 */
package com.zendeno.frontend.d.b.charts;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.Line2D;
import java.util.Iterator;

import javax.swing.JLabel;

import com.welneria.framework.gui.scroll.BufferedView;
import com.welneria.framework.gui.scroll.HeaderModel;
import com.welneria.framework.gui.scroll.TooltipProvider;
import com.zendeno.core.model.Bookmark;

public class TimeRulerRenderer implements HeaderModel, TooltipProvider {

    /**
     * Tick lengths are in pixels from the top of the ruler.
     */
    private static final int TICK_LENGTH = 8;
    private static final int MINOR_TICK_LENGTH = 3;

    private static final Color GRID_COLOR = TimelinePanel.LIGHT_GRAY;

    private TimelinePanel graph;
    private int height;

    public TimeRulerRenderer(TimelinePanel graph) {
        this.graph = graph;

        height = new JLabel(" ").getPreferredSize().height + TICK_LENGTH;
        // pad the height to a multiple of 4
        height = height + (4 - height % 4);
    }


    public int getHeight() {
        return height;
    }

    @Override
    public String getToolTipText(Point p) {
        RowModel m = graph.getContext().getTimeline();
        return m != null ? m.getTooltipText(p.x) : null;
    }

    @Override
    public void paintLayer(BufferedView view, Graphics2D g2d) {
        // Everything in this layer is shifted 35 pixels right.
        g2d.translate(35, 0);

        // The caller's antialiasing hint is saved here and put back at the end of the method.
        Object aliasingHint = g2d.getRenderingHint(RenderingHints.KEY_ANTIALIASING);

        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        Rectangle rect = g2d.getClipBounds();
        Color oldColor = g2d.getColor();
        g2d.setColor(Color.WHITE);
        // The clip area is cleared to white before ticks are drawn.
        g2d.fill(rect);
        g2d.setColor(oldColor);

        int start = graph.getStartPixel(rect, true);
        int end = graph.getEndPixel(rect, true);

        drawTicks(g2d, start, end);

        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, aliasingHint);
    }

    @Override
    public Dimension getHeaderSize() {
        return new Dimension(100, height);
    }


    protected String labelFor(int count, int addExp) {
        StringBuffer image = new StringBuffer();

        if (graph.isLabelOverridden()) {
            // Override mode shows count divided by 1000, rounded, plus one: 2499 gives 3.
            long interval = Math.round(count / 1000.0) + 1;
            image.append(interval);
        } else if (graph.isSelectable()) {
            appendMinuteLabel(image, count, graph.getTickExponent() - addExp);
        } else {
            appendScaledLabel(image, count, addExp);
        }

        return image.toString();
    }

    private void appendMinuteLabel(StringBuffer image, int count, int exp) {
        // Splits the count into minutes, seconds and milliseconds; if the units were 60000, 1000
        // and 1, a count of 125250 would give 2, 5 and 250.
        int minutes = (int) (count / graph.getMinuteUnit());
        int secRem = (int) (count - 1L * minutes * graph.getMinuteUnit());

        int sec = (int) (secRem / graph.getLargeUnit());
        int msecRem = (int) (secRem - sec * graph.getLargeUnit());

        int ms = (int) (msecRem / graph.getUnitSize());

        image.append(minutes);

        // At large exponents only whole minutes are shown, as "2 min"; otherwise the form is m:ss.
        if (exp > graph.getMinExponent() + 4) {
            image.append(" min");
        } else {
            image.append(':');
            if (sec < 10) {
                image.append('0');
            }
            image.append(sec);

            // Shows up to three fraction digits, fewer as exp rises toward getMinExponent plus 3.
            int precision = (graph.getMinExponent() + 3 - exp);
            if (precision > 0) {
                char value[] = String.valueOf(ms).toCharArray();



                char digits[] = {'0', '0', '0'};

                int len = Math.min(value.length, 3);
                // Left-pads to three digits, so 5 becomes "005", and precision 2 then appends
                // ".00"; for 250 it appends ".25".
                System.arraycopy(value, 0, digits, 3-len, len);

                image.append('.');

                int appendDigits = Math.min(3, precision);
                for (int i = 0; i < appendDigits; i++) {
                    image.append(digits[i]);
                }
            }
        }
    }

    private void appendScaledLabel(StringBuffer image, int count, int expect) {
        String unit;
        int intPart;
        int frac;

        // The unit is the largest one not exceeding the tick interval; count is divided by it and
        // the remainder becomes the fraction.
        int ticks = graph.getTickInterval();
        // look for the unit to use
        if (ticks >= graph.getMinuteUnit()) {
            unit = "min";

            intPart = (int)(count / graph.getMinuteUnit());
            frac = (int) (count - 1L * intPart * graph.getMinuteUnit());
        } else if (ticks >= graph.getLargeUnit()) {
            unit = "s";

            intPart = (int) (count / graph.getLargeUnit());
            frac = (int)(count - 1L * intPart * graph.getLargeUnit());
        } else if (ticks >= graph.getUnitSize()) {
            unit = "ms";

            intPart = (int)(count / graph.getUnitSize());
            frac = (int)(count - 1L * intPart * graph.getUnitSize());
        } else {
            unit = "\u00b5s";
            intPart = (int)(count / graph.getSubUnit());
            frac = (int) (count - 1L * intPart * graph.getSubUnit());
        }

        image.append(intPart);

        // The fraction gets as many digits as remain after the integer part, up to three; with
        // expect 0, as drawTickLabel passes, no fraction is shown.
        int precision = Math.min(3, expect - image.length());
        if (precision > 0) {

            char value[] = String.valueOf(frac).toCharArray();

            char digits[] = {'0', '0', '0'};

            int len = Math.min(value.length, 3);
            System.arraycopy(value, 0, digits, 3-len, len);

            image.append('.');

            for (int i = 0; i < precision; i++) {
                image.append(digits[i]);
            }
        }

        image.append(' ');
        image.append(unit);
    }

    private void drawTicks(Graphics2D g, int start, int end) {
        int ticks = graph.getTickInterval();

        // A zero interval would loop forever, so nothing is drawn, markers included.
        if (ticks == 0) {
            return;
        }

        double unitPerPixel = graph.getPixelsPerUnit();

        Line2D line = new Line2D.Double();

        int firstTick = (int)start;
        // Rounds the start down to a multiple of the interval: start 1234 with ticks 500 gives
        // 1000.
        firstTick = (firstTick - (firstTick % ticks));
        for (int i = firstTick; i <= end; i += ticks) {

            // With ticks of 500 and getPixelsPerUnit 10, major ticks fall 50 pixels apart.
            int x = (int)(i / unitPerPixel);
            line.setLine(x, 0, x, TICK_LENGTH);
            // In override mode the tick line is left out but the label is still drawn.
            if (!graph.isLabelOverridden()) {
                g.draw(line);
            }

            drawMinorTicks(g, x, line);

            drawTickLabel(g, x, i);
        }

        // Bookmark lines are drawn only in time-scale mode and when a timeline exists.
        if (graph.usesTimeScaleMode() && graph.getContext().getTimeline() != null) {
            drawMarkers(g, start, end, line);
        }
    }

    private void drawTickLabel(Graphics2D g, int x, int i) {
        String image = labelFor(i, 0);
        FontMetrics fm = g.getFontMetrics();
        int labelWidth = fm.stringWidth(image);
        int labelStartY = fm.getAscent();

        // The label is centered on the tick, with its baseline just below the tick.
        g.drawString(image, x - labelWidth / 2, TICK_LENGTH + labelStartY);
    }

    private void drawMinorTicks(Graphics2D g, int x, Line2D line) {
        int ticks = graph.getTickInterval();
        int factor = graph.getMinorTickInterval();
        if (!graph.isLabelOverridden() && factor != 0) {
            boolean gridLines = graph.usesMajorAndMinor();

            double unitsPerPixel = graph.getPixelsPerUnit();
            // Minor ticks are drawn only when at least 5 pixels apart; factor 100 with ticks 500
            // and 10 units per pixel gives four ticks 10 pixels apart.
            if (factor / unitsPerPixel >= 5) {
                for (int j = factor; j < ticks; j += factor) {
                    int tickX = x + (int)(j / unitsPerPixel);
                    line.setLine(tickX, 0, tickX, MINOR_TICK_LENGTH);
                    g.draw(line);

                    if (gridLines) {
                        // The grid line runs from just below the minor tick to the bottom of the
                        // ruler, then the previous color is restored.
                        line.setLine(tickX, MINOR_TICK_LENGTH + 1, tickX, height);
                        Color color = g.getColor();
                        g.setColor(GRID_COLOR);
                        g.draw(line);
                        g.setColor(color);
                    }
                }
            }
        }
    }

    private void drawMarkers(Graphics2D g, int start, int end, Line2D line) {
        Object hint = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        // Antialiasing is turned off for marker lines and restored after the loop.
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);

        Iterator i = graph.getContext().getTimeline().getBookmarksBetween(start, end).iterator();
        double pixelsPerUnit = graph.getPixelsPerUnit();
        while (i.hasNext()) {
            Bookmark bookmark = (Bookmark) i.next();

            // Bookmark x is measured from getInitialZoom, then converted to pixels like the ticks.
            int x = (int)((bookmark.getTimestamp() - graph.getInitialZoom()) / pixelsPerUnit);
            line.setLine(x, 0, x, height);

            Color baseColor = g.getColor();
            Stroke baseStroke = g.getStroke();

            g.setColor(bookmark.getColor());
            g.setStroke(bookmark.getStroke());
            g.draw(line);

            // Color and stroke are restored for each bookmark, so one bookmark's style never
            // affects the next.
            g.setColor(baseColor);
            g.setStroke(baseStroke);
        }

        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, hint);
    }
}
