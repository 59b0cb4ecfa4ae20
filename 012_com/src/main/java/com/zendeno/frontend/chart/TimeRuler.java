package com.zendeno.frontend.chart;

import com.zendeno.core.model.ProfileNode;
import com.nortatec.PreferredSizePainter;
import com.nortatec.TooltipProvider;
import com.nortatec.ViewComponent;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.geom.Line2D;
import java.util.Iterator;

import javax.swing.JLabel;

/**
 * The time ruler of a chart.
 */
public class TimeRuler implements PreferredSizePainter, TooltipProvider {
    /** the length of a major tick (in pixels) */
    private static final int MAJOR_TICK_LENGTH = 8;
    /** the length of a minor tick (in pixels) */
    private static final int MINOR_TICK_LENGTH = 3;

    /** the minute unit */
    private static final double MINUTE_UNIT = TimeUnits.MINUTE_UNIT;
    /** the second unit */
    private static final double SECOND_UNIT = TimeUnits.SECOND_UNIT;
    /** the millisecond unit */
    private static final double MILLI_UNIT = TimeUnits.MILLI_UNIT;

    /**
     * Marker for an unset value; nothing in this class reads it.
     */
    private static final int NONE = -1;

    /** the color for the extended minor ticks */
    private static final Color MINOR_TICK_COLOR = TimeUnits.MINOR_TICK_COLOR;

    /** the time unit model of this ruler. */
    private TimeUnits model;
    /** the height of the ruler (in pixels). */
    private int rulerHeight;

    /**
     * Class constructor.
     *
     * @param model the time units model.
     */
    public TimeRuler(TimeUnits model) {
        // The model supplies scale, tick spans, start time and the bookmarks, so it must not be
        // null.
        this.model = model;

        // round the ruler height up to the next multiple of the margin
        rulerHeight = new JLabel(" ").getPreferredSize().height + MAJOR_TICK_LENGTH;
        int margin = 4;
        // This always adds at least one pixel: a height already divisible by 4 still grows by a
        // full margin, so 24 becomes 28, and 21 becomes 24.
        rulerHeight += margin - rulerHeight % margin;
    }

    /**
     * Obtain the tooltip text for the given point, i. e. the bookmark label
     * at that point.
     *
     * @param point the (x,y) point.
     *
     * @return the text at the given point or <code>null</code>.
     */
    public String getTooltipText(Point point) {
        // The point's y value is ignored; the bookmark label is looked up by x only.
        BookmarkController bookmarks = model.getView().getBookmarks();

        // return no text if there is no bookmark controller
        return (bookmarks == null ? null : bookmarks.getLabel(point.x));
    }

    /**
     * {@inheritDoc}
     */
    public void paintView(ViewComponent view, Graphics2D g2d) {
        // shift to the timeline origin
        g2d.translate(35, 0);

        // clear background
        Rectangle r = g2d.getClipBounds();
        // The graphics color is saved and restored, so the ticks are drawn in the caller's color
        // and not in white.
        Color oldColor = g2d.getColor();
        g2d.setColor(Color.white);
        g2d.fill(r);
        g2d.setColor(oldColor);

        // The tick range comes from the clip bounds after the shift of 35 pixels, so only the
        // visible part is drawn.
        drawTicks(g2d, model.getStartTick(r, true), model.getEndTick(r, true));
    }

    /**
     * {@inheritDoc}
     */
    public Dimension getPreferredSize2() {
        // Only the height matters to the ruler; the width of 100 is a fixed value.
        return new Dimension(100, rulerHeight);
    }

    /**
     * Format the given time as string and return it.
     *
     * @param time the time to convert.
     * @param windowSize the value subtracted from the total minutes to decide
     *                   the precision of the text.
     * @return the formatted time.
     */
    protected String formatTime(int time, int windowSize) {
        // the greater this value, the less precise the text
        int availableSlots = model.getTotalMinutes() - windowSize;

        // The precision shrinks as availableSlots grows. With slot 0 the text is m:ss.mm; with 1
        // it is m:ss.m; with 2 or 3 it is m:ss; above 3 it is "m min".
        StringBuffer result = new StringBuffer();

        // Whole-second mode rounds milliseconds to seconds and counts from one, so 0 ms gives "1"
        // and 1499 ms gives "2".
        if (model.isWholeSeconds()) {
            // display whole seconds, counting from one
            result.append(Math.round(time / 1000d) + 1);
        }
        else {
             // first calculate minutes and then the rest (seconds, ms).
            int mins = (int) (time/MINUTE_UNIT);

            // multiply as long
            int minus = (int)(time - ((long)mins * MINUTE_UNIT));

            // next compute seconds...
            int secs = (int)(minus/SECOND_UNIT);
            // ...and milliseconds
            int millis = (int)((int)(minus - (secs * SECOND_UNIT))/MILLI_UNIT);


            // The minutes are never zero-padded, unlike the seconds.
            result.append(mins);

            // show minutes only if there are more than 3 available slots
            if (availableSlots > 3) {
                result.append(" min");
            } else {
                result.append(':');

                // if there's only one digit, push a zero before
                if (secs < 10)
                {
                    result.append('0');
                }

                result.append(secs);

                // number of millisecond digits to show
                int digits = 2 - availableSlots;

                // The count of digits is at most 2 here, because availableSlots is the total
                // minutes minus the window.
                if (digits > 0) {
                    result.append('.');

                    // left-pad the milliseconds with zeros to three digits

                    char[] millisText = String.valueOf(millis).toCharArray();
                    // A template of three zeros, so 7 ms becomes "007" before the text is cut to
                    // the digit count.
                    char[] newMillis = new char[] {'0','0','0'};

                    // the minimum of digits available or 3
                    int copy = Math.min(millisText.length, 3);

                    // copy the milliseconds to the buffer, beginning at the offset 3-copy, since copy might be only 1 or 2
                    System.arraycopy(millisText, 0, newMillis, 3-copy, copy);

                    // at most three digits
                    int toAdd = Math.min(3, digits);

                    // Leading digits are taken, so the text truncates and does not round: 987 ms
                    // with two digits shows ".98".
                    for(int k = 0; k<toAdd; k++)
                    {
                        result.append(newMillis[k]);
                    }
                }
            }
        }

        return result.toString();
    }

    /**
     * Draw the time ticks for the given area.
     *
     * @param g2d the 2D graphics object.
     * @param startTick the tick for the leftmost area to paint.
     * @param endTick the tick for the right margin of the paint area.
     */
    private void drawTicks(Graphics2D g2d, int startTick, int endTick) {
        // A span of 0 would make the loop below run forever and the modulo divide by zero, so it
        // returns first.
        int tickSpan = model.getTickSpan();

        if (tickSpan == 0) {
            return;
        }

        double scale = model.getScale();

        // tick positions
        Line2D tick = new Line2D.Double();

        // draw tick marks and labels
        for (int i = startTick - startTick%tickSpan; i <= endTick; i += tickSpan) {
            // The scale is in time units per pixel, so dividing the time gives the x pixel.
            int loc = (int)(i / scale);

            tick.setLine(loc, 0d, loc, MAJOR_TICK_LENGTH);
            // In whole-second mode only the labels are drawn, without major tick marks.
            if (!model.isWholeSeconds()) {
                g2d.draw(tick);
            }

            // Minor ticks are placed relative to this major tick, from its x position onward.
            drawMinorTicks(g2d, loc, tick);

            drawLabel(g2d, loc, i);
        }

        // Markers are drawn last, so they show on top of ticks and labels.
        if (model.hasRulerMarkers() && model.getView().getBookmarks() != null) {
            drawMarkers(g2d, startTick, endTick, tick);
        }
    }

    /**
     * Draw the label for the given coordinate.
     *
     * @param g2d the 2d graphics object.
     * @param loc the horizontal coordinate for the label.
     * @param time the time of the tick.
     */
    private void drawLabel(Graphics2D g2d, int loc, int time) {
        // A window of 0 gives the most precise format the total minutes allow.
        String text = formatTime(time, 0);
        FontMetrics fm = g2d.getFontMetrics();

        int strWidth = fm.stringWidth(text);
        int strHeight = fm.getAscent();

        // The label is centred on the tick and its baseline sits just below the major tick length.
        g2d.drawString(text, loc - strWidth / 2, MAJOR_TICK_LENGTH + strHeight);
    }

    /**
     * Draw minor ticks if necessary for the current zoom level.
     *
     * @param g2d graphics object.
     * @param loc the location of the major tick (x coordinate).
     * @param tick the coordinate object for a tick.
     */
    private void drawMinorTicks(Graphics2D g2d, int loc, Line2D tick) {
        int tickSpan = model.getTickSpan();

        int minorTicks = model.getMinorInterval();

        // A minor interval of 0 also guards the loop below against endless iteration.
        if (model.isWholeSeconds() || minorTicks == 0) {
            // no minor ticks for whole seconds or if suppressed for the current
            // zoom level anyway.
            return;
        }

        boolean showExtendedTicks = model.hasExtendedMinorTicks();
        double scale = model.getScale();

        // only paint minor ticks if their pixel distance is 5 pixels or more
        if (minorTicks / scale < 5) {
            // At a scale of 10 units per pixel, an interval of 40 gives 4 pixels, so nothing is
            // drawn.
            return;
        }

        // Offsets stop before tickSpan, so no minor tick is drawn on top of the next major tick.
        for (int i=minorTicks ; i<tickSpan ; i+=minorTicks) {
            int minorLoc = loc + (int)(i / scale);
            tick.setLine(minorLoc, 0d, minorLoc, MINOR_TICK_LENGTH);

            g2d.draw(tick);

            // draw extended minor ticks
            if (showExtendedTicks) {
                // The extended line starts one pixel below the short tick and runs to the ruler's
                // bottom edge.
                tick.setLine(minorLoc, MINOR_TICK_LENGTH + 1, minorLoc, rulerHeight);
                Color oldColor = g2d.getColor();
                g2d.setColor(MINOR_TICK_COLOR);
                g2d.draw(tick);
                g2d.setColor(oldColor);
            }
        }
    }

    /**
     * Draw bookmarks in the given interval.
     *
     * @param g2d the 2D graphics object.
     * @param startTick the tick for the leftmost area to paint.
     * @param endTick the tick for the right margin of the paint area.
     * @param marker the line object.
     */
    private void drawMarkers(Graphics2D g2d, int startTick, int endTick, Line2D marker)
    {
        // for each bookmark in the given interval
        Iterator notes = model.getView().getBookmarks().getBookmarks(startTick, endTick).iterator();
        // The start time is subtracted so the bookmark position is relative to the visible
        // timeline.
        double pixelMillis = model.getScale();
        Color oldColor;
        Stroke oldStroke;
        while (notes.hasNext()) {
            ProfileNode notesNode = (ProfileNode)notes.next();

            int shift = (int)((notesNode.getIndex() - model.getStartTime()) / pixelMillis);

            marker.setLine(shift, 0, shift, rulerHeight);

            // save state and set attributes of the bookmark
            oldColor = g2d.getColor();
            oldStroke = g2d.getStroke();
            // Each bookmark brings its own color and stroke; both are restored after each line.
            g2d.setColor(notesNode.getColor());
            g2d.setStroke(notesNode.getStroke());

            // draw bookmark line
            g2d.draw(marker);

            // restore graphics object.
            g2d.setColor(oldColor);
            g2d.setStroke(oldStroke);
        }
    }

}
