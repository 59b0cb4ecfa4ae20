/*
 * Paints one timeline row per list item as a horizontal bar whose segments take the color of the
 * legend entry for the sampled value in effect at that time. paintRow limits the row to the
 * visible tick range. It draws an outlined placeholder bar when the row has no samples or its
 * first sample comes late, then passes the samples to drawSegments. drawSegments walks the visible
 * samples from left to right and keeps the last painted pixel, so bars never overlap. It also
 * keeps leftover time per series in pixelLimits, which drawPendingSeries spends on gaps. The panel
 * registers as an aggregation listener when constructed, removes itself in dispose, and reads the
 * end tick and background settings from its TelemetryView.
 */
package com.zendeno.frontend.timeline.sorting;

import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.ThemeColors;
import com.zendeno.core.model.LegendEntry;
import com.zendeno.core.model.ThreadData;
import com.zendeno.core.profile.AbstractTimeSeries;
import com.zendeno.core.profile.NamedItem;
import com.zendeno.core.profile.ValueHolder;
import com.zendeno.core.util.collections.intervals.Intervals;
import com.zendeno.core.util.collections.primitive.SampleCounter;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.d.display.AggregationListener;
import com.zendeno.frontend.d.b.b.list.ListContentView;
import com.zendeno.frontend.bookmarks.CommonMessages;
import com.zendeno.view.settings.BackgroundSettings;
import com.zendeno.views.options.BackgroundType;

import java.awt.Color;
import java.awt.Graphics2D;
import java.io.File;
import java.io.PrintWriter;
import java.util.List;

import javax.swing.JPanel;

public abstract class TimelinePanel<R extends ValueHolder<?>> extends ListContentView<FrontendContext, R> {
    private static final int BASE_OFFSET = 0;
    /**
     * Ticks between a row's start and its first sample above which that stretch is drawn as a
     * separate placeholder bar.
     */
    private static final int GAP_THRESHOLD = 100;

    private TelemetryView<?, R, ?> controller;

    public TimelinePanel(TelemetryView<?, R, ?> controller) {
        super(controller);
        this.controller = controller;
        ((FrontendContext) getOwnerContext()).addAggregationListener((AggregationListener) this);
    }

    @Override
    public void dispose() {
        super.dispose();
        ((FrontendContext) getOwnerContext()).removeAggregationListener(this);
    }

    protected abstract String installDragAndDrop();

    protected abstract LegendEntry[] getAllSeries();
    protected abstract LegendEntry[] getVisibleSeries();
    protected abstract LegendEntry createDragImage(int counter);

    protected abstract LegendEntry getDefaultSeries();

    @Override
    protected int getBaseOffset() {
        return BASE_OFFSET;
    }

    @Override
    public int createScrollPanel() {
        // getBarTop uses this as the row height: one line height plus 4 pixels.
        return ThemeColors.lineHeight + 4;
    }

    @Override
    protected int getGapThreshold() {
        return GAP_THRESHOLD;
    }

    @Override
    protected boolean hasSession() {
        return ((FrontendContext)getSessionContext()).getSessionConf() != null;
    }

    @Override
    protected void initialize() {
        super.initialize();
        setTitle(installDragAndDrop());
    }

    @Override
    protected boolean isAlternating() {
        // Without a session configuration there are no background settings, so rows do not
        // alternate.
        if (((FrontendContext)getSessionContext()).getSessionConf() == null)
            return false;
        return getConfig().getBackground() == BackgroundType.RASTER;
    }

    private BackgroundSettings getConfig() {
        return controller.clearHover();
    }

    @Override
    public void exportLegend(PrintWriter pw, File tmpDir) {
        for (LegendEntry series : getVisibleSeries()) {
            exportSeries(series, pw, tmpDir);
        }
    }

    private void exportSeries(LegendEntry series, PrintWriter pw, File tmpDir) {
        exportLegendEntry(series.getName(), series.getColor2(), pw, tmpDir);
    }

    @Override
    protected JPanel createLegendPanel() {
        JPanel panel = createLegendContainer();

        for (LegendEntry series : getVisibleSeries()) {
            addSeriesToPanel(series, panel);
        }

        return panel;
    }

    private void addSeriesToPanel(LegendEntry series, JPanel panel) {
        addLegendEntry(series.getName(), series.getColor2(), panel);
    }

    @Override
    protected boolean isRowDividerVisible() {
        if (((FrontendContext)getSessionContext()).getSessionConf() == null)
            return false;
        return getConfig().getBackground() == BackgroundType.LINES;
    }

    @Override
    protected void paintRow(Graphics2D g, NamedItem s, int startPos, int endPos, List<Runnable> tooltips) {
        ValueHolder v = (ValueHolder) s;
        int baseOffset = getStartOffset();
        AbstractTimeSeries.SeriesState series = v.getSeries();
        Intervals times = series.getTimes();
        ThreadData data = v.getValue();

        int startMillis = data.getStartMillis();
        int endTime = data.getEndTimeMillis();

        // Positions are shifted by the start offset into ticks. The row is drawn only if it has
        // not ended before the range starts, where an end time of 0 means it is still running, and
        // if it starts no later than the range ends.
        int startTick = startPos + baseOffset;
        int endTick = endPos + baseOffset;

        if (endTime == 0 || startTick <= endTime) {
            if (endTick >= startMillis) {
                int sampleCount = series.size();

                // With no samples, only the start-to-end span is drawn, and nothing at all for a
                // still-running row.
                if (sampleCount == 0) {
                    drawClippedRange(g, startTick, endTick, startMillis, endTime);
                }
                else {
                    // Widens the samples found at the range edges by one on each side, clamped to
                    // 0 and sampleCount - 1, so segments that cross the edges are included.
                    int firstVisible = Math.max(0, v.searchIndex(startTick, times, sampleCount - 1) - 1);
                    int lastVisible = Math.min(sampleCount - 1, v.searchIndex(endTick, times, sampleCount - 1) + 1);

                    // If the first sample comes more than GAP_THRESHOLD ticks after the row start,
                    // that stretch is drawn as a placeholder. For example, a start of 1000 and a
                    // first boundary of 1150 leave a gap of 150, which is drawn.
                    boolean initialGap = firstVisible == 0 && times.getBoundary(0) - startMillis > GAP_THRESHOLD;
                    if (initialGap) {
                        drawRange(g, startTick, endTick, startMillis, times.getBoundary(0));
                    }

                    drawSegments(g, v, startPos, endPos, firstVisible, lastVisible, startMillis, endTime, initialGap);
                }
            }
        }
    }

    private void drawSegments(Graphics2D g, ValueHolder v, int startPos, int endPos,
        int firstVisible, int lastVisible, int startMillis, int endTime, boolean initialGap) {
        AbstractTimeSeries.SeriesState series = v.getSeries();
        Intervals times = series.getTimes();
        SampleCounter counter = series.getValues();
        int sampleCount = series.size();
        double pixelSize = getTicksPerPixel();
        int selectedTick = controller.getSelectedTick();

        // Right edge in pixels of the last painted bar; it is 0 until the first bar sets it, and
        // no bar starts to the left of it.
        int limit = 0;
        // Time in ticks left undrawn, per series, indexed by getPriority, so every priority must
        // be below getAllSeries().length.
        int[] pixelLimits = new int[getAllSeries().length];
        // Visible range in pixels, widened by one pixel on each side.
        int clipStart = (int)(startPos / pixelSize) - 1;
        int clipEnd = (int)(endPos / pixelSize) + 1;
        for (int i = firstVisible; i <= lastVisible; i++) {
            // The first sample starts at the row start, unless the initial gap was already drawn
            // separately.
            int startTime = i == 0 && !initialGap ? startMillis : times.getBoundary(i);

            int finishTime;
            if (i == sampleCount - 1) {
                // The last sample runs to the row end, or to the current end tick while the row is
                // still running.
                finishTime = endTime == 0 ? selectedTick : endTime;
            }
            else {
                finishTime = times.getBoundary(i + 1);
            }

            // For ended rows, drawing stops at a sample that starts after the end, and every
            // segment is cut at the end.
            if (endTime != 0) {
                if (startTime > endTime)
                    return;

                finishTime = Math.min(finishTime, endTime);
            }

            int duration = finishTime - startTime;
            // The sampled value selects the legend entry, and that entry's priority indexes
            // pixelLimits.
            LegendEntry series1 = createDragImage((int) counter.get(i));
            int stackId = series1.getPriority();

            // Ticks divided by ticks per pixel; for example, 50 ticks at 10 ticks per pixel give 5
            // pixels.
            int pixelCount = (int)(duration / pixelSize);
            if (isStacked()) {
                pixelCount = Math.max(pixelCount, getMinWidth(series1));
            }

            int pixelPos = Math.max(limit, toPixelX(startTime));
            if (pixelPos > clipEnd)
                return;

            // The first bar sets the starting edge, so no gap is filled before it.
            if (limit == 0) {
                limit = pixelPos;
            }

            // A gap after the last bar is filled with the series holding the most undrawn time. If
            // none holds any, this bar is widened to the left instead: for example, limit 40 and
            // pixelPos 45 make the bar start at 40 and 5 pixels wider.
            if (pixelPos > limit) {
                int gap = pixelPos - limit;
                boolean isFull = drawPendingSeries(g, limit, gap, pixelSize, pixelLimits);
                if (!isFull) {
                    pixelPos -= gap;
                    pixelCount += gap;
                }
            }

            // Clips the bar at the right edge, then trims the part that lies left of the visible
            // range.
            int remaining = Math.min(pixelCount, clipEnd - pixelPos);
            int overlapWithLeftEdge = Math.max(0, clipStart - pixelPos);

            pixelPos += overlapWithLeftEdge;
            remaining -= overlapWithLeftEdge;

            // A fully clipped bar draws nothing; unless stacked, its whole duration is kept as
            // pending time.
            if (remaining <= 0) {
                if (!isStacked()) {
                    pixelLimits[stackId] += duration;
                }
                continue;
            }

            fillBar(g, series1, pixelPos, remaining);
            limit = pixelPos + remaining;

            if (!isStacked()) {
                // Unless stacked, the time lost to clipping and pixel truncation is kept as
                // pending. For example, 55 ticks at 10 ticks per pixel drawn as 5 pixels leave 5
                // ticks.
                pixelLimits[stackId] += (int)(duration - remaining * pixelSize);
            }
        }

        // When the last sample is in view, a one-pixel mark in its color is drawn at the row end,
        // or at the current end tick.
        if (lastVisible == series.size() - 1) {
            int endPixel = toPixelX(endTime == 0 ? selectedTick : endTime);
            LegendEntry series1 = createDragImage((int) counter.get(series.size() - 1));
            fillBar(g, series1, endPixel - 1, 1);
        }
    }

    /**
     * Subclasses that return true enforce getMinWidth on each bar and skip pending-time tracking.
     */
    protected boolean isStacked() {
        return false;
    }

    protected int getMinWidth(LegendEntry series1) {
        return 0;
    }

    // Fills a gap with the series that has the most time left undrawn
    private boolean drawPendingSeries(Graphics2D g, int startPixel, int count, double pixelSize, int[] pixelLimits) {
        // Picks the largest pending time, and the first index wins ties; if every total is zero or
        // less, nothing is drawn. Filling the gap subtracts count times pixelSize ticks from that
        // series.
        int usedPixels = 0;
        int seriesIndex = 0;

        for (int i = 0; i < pixelLimits.length; i++) {
            if (pixelLimits[i] > usedPixels) {
                seriesIndex = i;
                usedPixels = pixelLimits[seriesIndex];
            }
        }

        if (usedPixels > 0) {
            fillBar(g, getAllSeries()[seriesIndex], startPixel, count);
            pixelLimits[seriesIndex] -= (int)(count * pixelSize);
            return true;
        }
        else {
            return false;
        }
    }

    private void fillBar(Graphics2D g, LegendEntry series, int startPixel, int width) {
        // A null series draws nothing, and the previous graphics color is restored afterwards.
        if (series != null) {
            Color oldColor = g.getColor();
            g.setColor(series.getColor2());
            g.fillRect(startPixel, getBarTop(), width, getBarHeight2());
            g.setColor(oldColor);
        }
    }

    protected int getBarTop() {
        // Centres the bar vertically in the row; for example, a row of 20 with a bar height of 8
        // gives a top of 6.
        return (createScrollPanel() - getBarHeight2()) / 2;
    }

    protected int getBarHeight2() {
        return ThemeColors.lineHeight / 2;
    }

    private void drawRange(Graphics2D g, int clipStart, int clipEnd, int startTime, int endTime) {
        // When the row starts inside the range, the bar starts there with a left edge line,
        // otherwise at the clip start; the right side is never outlined.
        boolean leftClipped = startTime >= clipStart;
        boolean rightClipped = false;

        drawBar(g, toPixelX(leftClipped ? startTime : clipStart), toPixelX(Math.min(clipEnd, endTime)), leftClipped, rightClipped);
    }

    private void drawClippedRange(Graphics2D g, int clipStart, int clipEnd, int startTime, int endTime) {
        // A still-running row without samples draws nothing.
        if (endTime == 0)
            return;

        boolean leftClipped = startTime >= clipStart;
        boolean rightClipped = endTime <= clipEnd;

        drawBar(g, toPixelX(leftClipped ? startTime : clipStart), toPixelX(rightClipped ? endTime : clipEnd),
            leftClipped, rightClipped);
    }

    private void drawBar(Graphics2D g, int startPixel, int endPixel, boolean leftClipped, boolean rightClipped) {
        int top = getBarTop();
        int bottom = getBarTop() + getBarHeight2() - 1;
        // Bars under two pixels wide are filled with the default series. Wider bars get the
        // no-information fill with black top and bottom lines, plus side lines where the row
        // starts or ends inside the range.
        if (endPixel - startPixel < 2) {
            fillBar(g, getDefaultSeries(), startPixel, endPixel - startPixel + 1);
        }
        else {
            fillBar(g, NoInformationSeries.INSTANCE, startPixel, endPixel - startPixel + 1);
            Color oldColor = g.getColor();
            g.setColor(Color.BLACK);
            if (leftClipped)
                g.drawLine(startPixel, top, startPixel, bottom);
            if (rightClipped)
                g.drawLine(endPixel, top, endPixel, bottom);
            g.drawLine(startPixel, top, endPixel, top);
            g.drawLine(startPixel, bottom, endPixel, bottom);
            g.setColor(oldColor);
        }
    }

    private int toPixelX(int millis) {
        // Converts ticks to a pixel column relative to the start offset, truncating toward zero.
        return (int)((millis - getStartOffset()) / getTicksPerPixel());
    }

    /**
     * Legend entry for stretches without samples, filled with the control background color.
     */
    private static class NoInformationSeries implements LegendEntry {
        private static NoInformationSeries INSTANCE = new NoInformationSeries();

        @Override
        public String getName() {
            return "[" + CommonMessages.getString("no.information.label") + "]";
        }

        @Override
        public int getPriority() {
            return 0;
        }

        @Override
        public Color getColor2() {
            return SwingUtils.getControlBackgroundColor();
        }
    }
}
