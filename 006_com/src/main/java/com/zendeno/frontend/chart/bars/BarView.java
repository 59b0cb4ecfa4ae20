/*
 * Draws one horizontal bar per visible row of a BarPanel, colouring each stretch of the row's
 * state history by its ThreadStateType. paintItem maps the visible time window onto the history.
 * It draws rows without history, and an early unrecorded stretch, as outlined spans, and hands the
 * rest to paintSegments, which converts times to pixels with toValue. Segments narrower than a
 * pixel are not simply lost: their undrawn time is summed per state, and paintLargest spends it on
 * pixel gaps between drawn segments. Subclasses choose the state types, label and legend entries.
 */
package com.zendeno.frontend.chart.bars;

import com.zendeno.core.model2.ItemFilter;
import com.zendeno.core.model2.ListItem;
import com.zendeno.core.data.StateHistory;
import com.zendeno.core.model.CounterSource;
import com.zendeno.core.model.ThreadStateType;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.export.ZoomListener;
import com.zendeno.frontend.d.b.charts.AbstractListView;
import com.zendeno.session.view.TimelineView;
import com.zendeno.chart.options.BackgroundStyle;

import java.awt.Color;
import java.awt.Graphics2D;
import java.io.File;
import java.io.PrintWriter;

import javax.swing.Box;

public abstract class BarView extends AbstractListView {
    protected static final int BAR_Y = 6;
    protected static final int BAR_HEIGHT = 8;
    private static final int MIN_OFFSET = 0;
    private static final int DEFAULT_ROW_HEIGHT = 20;
    private static final int MIN_LABEL_WIDTH = 100;
    private BarPanel panel2;

    /**
     * Registers itself with the frame as a zoom listener; its row model is the panel's visible-row
     * list.
     */
    public BarView(BarPanel panel) {
        super(panel, panel.storeSettings());
        this.panel2 = panel;
        FrontendFrame frame = (FrontendFrame)this.panel2.getSession();
        frame.addChangeListener((ZoomListener)this);
    }

    protected abstract String getLabelText();

    protected abstract ThreadStateType[] getSegmentInfos();

    protected abstract ThreadStateType[] getBarInfos();

    protected abstract ThreadStateType getInfo(int index);

    protected abstract ThreadStateType getEmptyInfo();

    @Override
    protected int getMaxLength() {
        return MIN_OFFSET;
    }

    @Override
    public int computeScales() {
        return DEFAULT_ROW_HEIGHT;
    }

    @Override
    protected int getVisibleCount() {
        return MIN_LABEL_WIDTH;
    }

    @Override
    protected int getMinLength() {
        return getMinExponent() + 3;
    }

    @Override
    protected boolean supportsZoom() {
        FrontendFrame frame = (FrontendFrame)this.getSession();
        Object s2 = frame.getSession2();
        return s2 != null;
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        this.setLabelText(getLabelText());
    }

    /**
     * Without a second session there is no raster background; otherwise the view mode's background
     * style decides, as it does for LINES in hasBottomLine.
     */
    @Override
    protected boolean createScrollPane() {
        FrontendFrame frame = (FrontendFrame)this.getSession();
        Object s2 = frame.getSession2();
        if (s2 == null)
            return false;
        TimelineView view = this.panel2.getViewMode();
        return view.getBackgroundStyle() == BackgroundStyle.RASTER;
    }

    @Override
    public void exportReport(PrintWriter writer, File file) {
        ThreadStateType[] infos = this.getBarInfos();
        for (ThreadStateType info : infos)
            this.exportInfo(info, writer, file);

    }

    private void exportInfo(ThreadStateType info, PrintWriter writer, File file) {
        this.writeLegendItem(info.getLabel(), info.getDisplayColor(), writer, file);
    }

    @Override
    protected Box createLegend() {
        Box box = Box.createHorizontalBox();
        ThreadStateType[] infos = this.getBarInfos();
        for (ThreadStateType info : infos)
            this.addLegendItem(info, box);

        return box;
    }

    private void addLegendItem(ThreadStateType info, Box box) {
        this.addLegendItem(info.getLabel(), info.getDisplayColor(), box);
    }

    @Override
    protected boolean hasBottomLine() {
        FrontendFrame frame = (FrontendFrame)this.getSession();
        Object s2 = frame.getSession2();
        if (s2 == null)
            return false;
        TimelineView view = this.panel2.getViewMode();
        return view.getBackgroundStyle() == BackgroundStyle.LINES;
    }

    @Override
    protected void paintItem(Graphics2D graphics, ItemFilter filter, int offset, int length) {
        ListItem segment = (ListItem)filter;
        int height = this.getInitialZoom();
        StateHistory history = segment.getHistory();
        int from[] = history.getTimes();
        CounterSource source = segment.getSample();
        int firstStart = source.getStartMillis();
        int lastEnd = source.getEndMillis();
        // offset and length are relative to getInitialZoom; adding it gives times comparable with
        // the sample's start and end.
        int startTime = offset + height;
        int endTime = length + height;
        // Skips rows that ended before the window starts or that start after it ends; an end time
        // of 0 means the row is still open.
        if (lastEnd != 0 && startTime > lastEnd)
            return;
        if (endTime < firstStart)
            return;
        int totalCount = history.getCount();
        // With no recorded states the whole row is an outlined empty span; paintRange draws
        // nothing for a row that is still open.
        if (totalCount == 0) {
            this.paintRange(graphics, startTime, endTime, firstStart, lastEnd);
            return;
        }
        // Widening by one index on each side takes in the state that begins before the window but
        // reaches into it, and the one after the window; both bounds stay within 0 and count-1.
        int firstValue = segment.findClosestIndex(startTime, from, totalCount - 1);
        int lastValue = segment.findClosestIndex(endTime, from, totalCount - 1);
        firstValue = Math.max(MIN_OFFSET, firstValue - 1);
        lastValue = Math.min(totalCount - 1, lastValue + 1);
        boolean force = false;
        // If the first recorded state starts more than 100 units after the row does, that lead-in
        // is drawn as an empty span, and force makes the first segment start at its own recorded
        // time instead of at the row's start.
        if (firstValue == MIN_OFFSET && from[MIN_OFFSET] - firstStart > MIN_LABEL_WIDTH) {
            this.paintRangeIfNonZero(graphics, startTime, endTime, firstStart, from[MIN_OFFSET]);
            force = true;
        }
        this.paintSegments(graphics, segment, offset, length, firstValue, lastValue, firstStart, lastEnd, force);
    }

    private void paintSegments(Graphics2D graphics, ListItem filter, int offset, int length, int firstValue, int lastValue, int firstStart, int lastEnd, boolean force) {
        StateHistory history = filter.getHistory();
        int values[] = history.getTimes();
        int types[] = history.getStates();
        int lastIndex = history.getCount() - 1;
        double width = this.getPixelsPerUnit();
        int timeSlot = this.panel2.loadSettings();
        ThreadStateType infos[] = this.getSegmentInfos();
        // time per state that has not been drawn yet, used to fill gaps between segments
        int totals[] = new int[infos.length];
        // first and last are the window's pixel bounds, with one pixel of slack on each side;
        // drawing is clipped to them.
        int first = (int)((double)offset / width) - 1;
        int last = (int)((double)length / width) + 1;
        int lastPos = 0;
        for (int index = firstValue; index <= lastValue; ++index) {
            // Without force the first segment is stretched back to the row's start time.
            int start = index == MIN_OFFSET && !force ? firstStart : values[index];
            int end;
            // The last state runs to the row's end, or to the panel's time slot while the row is
            // still open.
            if (index == lastIndex) {
                end = lastEnd == 0 ? timeSlot : lastEnd;
            } else {
                end = values[index + 1];
            }
            if (lastEnd != 0) {
                if (start > lastEnd)
                    return;
                end = Math.min(end, lastEnd);
            }
            int segmentWidth = end - start;
            ThreadStateType type = this.getInfo(types[index]);
            int value = type.getIndex();
            int transformedWidth = (int)((double)segmentWidth / width);
            if (this.isStacked())
                transformedWidth = Math.max(transformedWidth, this.getExtraWidth(type));
            int transformedStart = this.toValue(start);
            // Pixel positions only move right: a segment that would start inside what is already
            // drawn is pushed to lastPos, and once past last everything else is off-screen, so
            // painting stops.
            int nextPos = Math.max(lastPos, transformedStart);
            if (nextPos > last)
                return;
            if (lastPos == 0)
                lastPos = nextPos;
            // A pixel gap left by truncation is filled with the state that has the most undrawn
            // time; if no state has any, the current segment is widened leftwards to cover the
            // gap.
            if (nextPos > lastPos) {
                int gap = nextPos - lastPos;
                if (!this.paintLargest(graphics, lastPos, gap, width, totals)) {
                    nextPos -= gap;
                    transformedWidth += gap;
                }
            }
            // clipped counts the pixels left of first and rightWidth is capped at last, so only
            // the part inside the window is filled.
            int rightWidth = Math.min(transformedWidth, last - nextPos);
            int clipped = Math.max(MIN_OFFSET, first - nextPos);
            int skip = nextPos + clipped;
            int visibleWidth = rightWidth - clipped;
            // In a non-stacked view, time this segment has beyond its drawn pixels is recorded:
            // 250 units at 100 per pixel draw 2 pixels and add 50. An unseen segment adds all its
            // time.
            if (visibleWidth > 0) {
                this.fillBar(graphics, type, skip, visibleWidth);
                lastPos = skip + visibleWidth;
                if (!this.isStacked())
                    totals[value] += (int)((double)segmentWidth - (double)visibleWidth * width);
            } else if (!this.isStacked())
                totals[value] += segmentWidth;
        }
        // When the window reaches the last state, a one-pixel tick in its colour marks the row end
        // or the current time slot.
        if (lastValue == history.getCount() - 1) {
            int endPos = this.toValue(lastEnd == 0 ? timeSlot : lastEnd);
            this.fillBar(graphics, this.getInfo(types[history.getCount() - 1]), endPos - 1, 1);
        }
    }

    protected boolean isStacked() {
        return false;
    }

    protected int getExtraWidth(ThreadStateType state) {
        return MIN_OFFSET;
    }

    /**
     * Picks the state with the largest positive leftover (lowest index on a tie), fills the gap
     * with it and charges the gap's time to it: a 3-pixel gap at 100 per pixel takes 300, so the
     * total may go negative. Returns false when no total is positive.
     */
    private boolean paintLargest(Graphics2D graphics, int start, int width, double scale, int totals[]) {
        int found = MIN_OFFSET;
        int max = MIN_OFFSET;
        for (int i = 0; i < totals.length; ++i)
            if (totals[i] > max) {
                max = totals[i];
                found = i;
            }
        if (max > 0) {
            this.fillBar(graphics, this.getSegmentInfos()[found], start, width);
            totals[found] = (int)((double)totals[found] - (double)width * scale);
            return true;
        } else {
            return false;
        }
    }

    private void fillBar(Graphics2D graphics, ThreadStateType type, int from, int width) {
        if (type != null) {
            Color color = graphics.getColor();
            graphics.setColor(type.getDisplayColor());
            graphics.fillRect(from, BAR_Y, width, BAR_HEIGHT);
            graphics.setColor(color);
        }
    }

    /**
     * Like paintRange but never draws a right edge, since this span leads straight into the first
     * recorded state.
     */
    private void paintRangeIfNonZero(Graphics2D graphics, int from, int to, int start, int end) {
        boolean leftEdge = start >= from;
        boolean rightEdge = false;
        this.paintSpan(graphics, this.toValue(leftEdge ? start : from), this.toValue(Math.min(to, end)), leftEdge, rightEdge);
    }

    /**
     * Edges are drawn only where the row's own start or end falls inside the window; parts beyond
     * it are cut at the window's bounds.
     */
    private void paintRange(Graphics2D graphics, int from, int to, int start, int end) {
        if (end == 0)
            return;
        boolean leftEdge = start >= from;
        boolean rightEdge = end <= to;
        this.paintSpan(graphics, this.toValue(leftEdge ? start : from), this.toValue(rightEdge ? end : to), leftEdge, rightEdge);
    }

    /**
     * Spans under 2 pixels are filled solid in the empty-state colour because an outline wouldn't
     * fit; wider ones are white with black top and bottom lines.
     */
    private void paintSpan(Graphics2D graphics, int from, int to, boolean leftEdge, boolean rightEdge) {
        int top = BAR_Y;
        int bottom = BAR_Y + BAR_HEIGHT - 1;
        if (to - from < 2) {
            this.fillBar(graphics, this.getEmptyInfo(), from, to - from + 1);
        } else {
            this.fillBar(graphics, NoInfo.INSTANCE, from, to - from + 1);
            Color color = graphics.getColor();
            graphics.setColor(Color.BLACK);
            if (leftEdge)
                graphics.drawLine(from, top, from, bottom);
            if (rightEdge)
                graphics.drawLine(to, top, to, bottom);
            graphics.drawLine(from, top, to, top);
            graphics.drawLine(from, bottom, to, bottom);
            graphics.setColor(color);
        }
    }

    public ListItem getSegmentAt(int index) {
        return (ListItem) super.getRow(index);
    }

    /**
     * Example: pos 1500, initial zoom 500 and getPixelsPerUnit 10 give pixel 100; the cast
     * truncates toward zero.
     */
    private int toValue(int pos) {
        int offset = this.getInitialZoom();
        double width = this.getPixelsPerUnit();
        return (int)((double)(pos - offset) / width);
    }

    /**
     * getSegmentAt calls the superclass's getRow, so this override doesn't recurse.
     */
    @Override
    public ItemFilter getRow(int index) {
        return this.getSegmentAt(index);
    }
}
