/*
 * Draws one horizontal bar per sample series, where each sample's series color runs from its
 * timestamp to the next one's, and converts times to pixels through the inherited offset and
 * scale. paintData clips a series to the visible span; it paints an outlined range when there are
 * no samples, and a "no information" range before a late first sample, then hands the visible
 * samples to paintBars. Segments narrower than their time span build up undrawn time per series,
 * and drawPending fills skipped pixels with the series that has the most undrawn time. The legend
 * and export both list getLegendSeries, and the raster and lines modes follow the panel's display
 * mode only while a session exists.
 */
package com.zendeno.frontend.timing;

import com.zendeno.chart.options.BackgroundStyle;
import com.zendeno.core.model.Graph2DView;
import com.zendeno.core.model.TimeRange;
import com.zendeno.core.statistics.SampleSeries;
import com.zendeno.core.statistics.SeriesData;
import com.zendeno.core.statistics.TimelineData;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.ui.common.charts.AbstractBarView;

import java.awt.Color;
import java.awt.Graphics2D;
import java.io.File;
import java.io.PrintWriter;

import javax.swing.Box;

public abstract class TimelineBarView<T extends SampleSeries<?>> extends AbstractBarView<MainWindow> {
    /**
     * The literal top 6 and bottom 13 in paintRange match BAR_TOP and BAR_TOP + BAR_HEIGHT - 1.
     */
    protected static final int BAR_TOP = 6;
    protected static final int BAR_HEIGHT = 8;

    private static final int TOP_OFFSET = 0;
    private static final int LEFT_OFFSET = 20;
    private static final int MIN_BAR_WIDTH = 100;
    private FilteredListPanel<?, T, ?> panel;

    public TimelineBarView(FilteredListPanel<?, T, ?> panel) {
        super(panel, panel.getVisibleItems());
        this.panel = panel;
        // Registers this view as a listener on the panel's window.
        panel.getWindow().addListener(this);
    }

    protected abstract String getTitle();

    protected abstract Graph2DView[] getSeries();

    protected abstract Graph2DView[] getLegendSeries();

    protected abstract Graph2DView getSeriesAt(int id);

    protected abstract Graph2DView getMarkerSeries();

    @Override
    protected int getTopOffset() {
        return TOP_OFFSET;
    }

    @Override
    public int getLeftOffset() {
        return LEFT_OFFSET;
    }

    @Override
    protected int getMinBarWidth() {
        return MIN_BAR_WIDTH;
    }

    @Override
    protected int getRowHeight() {
        return getBaseRowHeight() + 3;
    }

    @Override
    protected boolean isAvailable() {
        return ((MainWindow) getOwner()).getSession() != null;
    }

    @Override
    protected void initTitle() {
        super.initTitle();
        setTitle(getTitle());
    }

    @Override
    protected boolean isRasterMode() {
        // Without a session, neither raster nor lines mode is reported.
        if (((MainWindow) getOwner()).getSession() == null)
            return false;

        return panel.getDisplayMode().getStyle() == BackgroundStyle.RASTER;
    }

    @Override
    public void exportTo(PrintWriter writer, File path) {
        // Only the legend series are exported, each as its name and color.
        for (Graph2DView s : getLegendSeries())
            exportSeries(s, writer, path);
    }

    private void exportSeries(Graph2DView s, PrintWriter writer, File path) {
        exportEntry(s.getName(), s.getColor(), writer, path);
    }

    @Override
    protected Box createLegend() {
        Box box = Box.createHorizontalBox();
        for (Graph2DView s : getLegendSeries())
            addLegendSeries(s, box);
        return box;
    }

    private void addLegendSeries(Graph2DView s, Box box) {
        addLegendEntry(s.getName(), s.getColor(), box);
    }

    @Override
    protected boolean isLinesMode() {
        if (((MainWindow) getOwner()).getSession() == null)
            return false;
        return panel.getDisplayMode().getStyle() == BackgroundStyle.LINES;
    }

    @Override
    protected void paintData(Graphics2D g, TimelineData data, int x1, int x2) {
        SampleSeries<?> series = (SampleSeries<?>) data;
        int offset = getOffset();

        SeriesData.Columns columns = series.getSeriesData();
        int[] times = columns.getTimes();

        TimeRange range = series.getRange();
        int startTime = range.getStartTimeMillis();
        // This holds the range's duration; zero is treated as no end, so the last segment
        // stretches to the panel's scroll target.
        int endTime = range.getDurationMillis();
        // x1 and x2 are time distances from the offset (paintBars divides them by scale to get
        // pixels), so adding the offset gives absolute times to compare with the samples.
        int start = x1 + offset, end = x2 + offset;

        // Since && binds tighter than ||, this returns when the view starts after a nonzero end,
        // or ends before the series starts.
        if (endTime != 0 && start > endTime || end < startTime)
            return;

        int n = columns.getCount();
        if (n == 0)
            paintBoundary(g, start, end, startTime, endTime);
        else {
            // Each index is widened by one sample and clamped to 0..n-1, so a segment that starts
            // left of the view but reaches into it is still drawn.
            int i1 = Math.max(0, series.findIndex(start, times, n - 1) - 1);
            int i2 = Math.min(n - 1, series.findIndex(end, times, n - 1) + 1);
            boolean containsNoInformation = false;

            // Example: with startTime 0 and a first sample at 250, the 0–250 span is painted as
            // "no information" and the first bar begins at 250 instead of at startTime.
            if (i1 == 0 && times[0] - startTime > 100) {
                paintLeadingGap(g, start, end, startTime, times[0]);
                containsNoInformation = true;
            }

            paintBars(g, series, x1, x2, i1, i2, startTime, endTime, containsNoInformation);
        }
    }

    private void paintBars(Graphics2D g, SampleSeries<?> series, int x1, int x2, int i1, int i2, int startTime, int endTime, boolean containsNoInformation) {
        SeriesData.Columns columns = series.getSeriesData();
        int[] times = columns.getTimes();
        int[] ids = columns.getIds();
        int lastIdx = columns.getCount() - 1;
        double scale = getScale();
        int currentTime = panel.getScrollTarget();

        // Undrawn time per series index; every getIndex value from getSeriesAt must be below
        // getSeries().length.
        int[] missing = new int[getSeries().length];
        // Visible pixel bounds, widened by one pixel on each side.
        int vx1 = (int) (x1 / scale) - 1;
        int vx2 = (int) (x2 / scale) + 1;

        int previousX = 0;

        for (int i = i1; i <= i2; ++i) {
            // The first sample reaches back to the range start unless a leading gap was painted.
            int x = i == 0 && !containsNoInformation ? startTime : times[i];

            int max;
            // The last sample ends at endTime, or at the scroll target when endTime is 0; every
            // other sample ends at the next timestamp.
            if (i == lastIdx)
                max = endTime == 0 ? currentTime : endTime;
            else
                max = times[i + 1];

            if (endTime != 0) {
                if (x > endTime)
                    return;
                max = Math.min(max, endTime);
            }

            int w = max - x;

            Graph2DView s = getSeriesAt(ids[i]);
            int si = s.getIndex();

            // Width in pixels, truncated; for example, w = 25 at scale 10 gives 2 pixels, and the
            // leftover 5 is counted as missing below.
            int gap = (int) (w / scale);
            int screenX = toPixel(x);

            if (screenX > vx2)
                return;

            // Zero marks that nothing has been drawn yet, so the first segment leaves no hole
            // behind it.
            if (previousX == 0)
                previousX = screenX;

            // A hole between the last drawn pixel and this start is filled by drawPending; when
            // nothing is pending, this segment is stretched left to cover it.
            if (screenX > previousX) {
                int dgap = screenX - previousX;
                if (!drawPending(g, previousX, dgap, scale, missing)) {
                    screenX -= dgap;
                    gap += dgap;
                }
            }

            // Clip to the visible bounds: the width is capped at vx2, and a start left of vx1 is
            // moved right by the same amount the width shrinks.
            int gap2 = Math.min(gap, vx2 - screenX);
            int delta = Math.max(0, vx1 - screenX);
            screenX += delta;
            gap2 -= delta;

            if (gap2 > 0) {
                fillSegment(g, s, screenX, gap2);
                previousX = screenX + gap2;
                // Only time not covered by the drawn pixels is counted; with w = 25, gap2 = 2 and
                // scale 10, missing grows by 5.
                missing[si] += (int) (w - gap2 * scale);
            } else
                missing[si] += w;
        }

        // When the last sample is in range, a 1-pixel mark in that sample's color is drawn just
        // left of the end time or scroll target.
        if (i2 == columns.getCount() - 1) {
            int screenX = toPixel(endTime == 0 ? currentTime : endTime);
            fillSegment(g, getSeriesAt(ids[columns.getCount() - 1]), screenX - 1, 1);
        }
    }

    // fills a pixel gap with the series that has accumulated the most time not yet drawn
    private boolean drawPending(Graphics2D g, int previousX, int gap2, double scale, int[] missing) {
        // Only a positive total counts, and ties go to the lower index; example: missing {0, 40,
        // 40} at scale 10 with a 3-pixel hole fills series 1 and leaves it at 10.
        int maxDepth = 0;
        int maxSeries = 0;
        for (int i = 0; i < missing.length; ++i) {
            if (missing[i] > maxDepth) {
                maxDepth = missing[i];
                maxSeries = i;
            }
        }

        if (maxDepth > 0) {
            fillSegment(g, getSeries()[maxSeries], previousX, gap2);
            missing[maxSeries] = (int) (missing[maxSeries] - gap2 * scale);
            return true;
        } else
            return false;
    }

    private void fillSegment(Graphics2D g, Graph2DView s, int x, int gap) {
        // A null series draws nothing; the graphics color is restored after filling.
        if (s != null) {
            Color color = g.getColor();
            g.setColor(s.getColor());
            g.fillRect(x, BAR_TOP, gap, BAR_HEIGHT);
            g.setColor(color);
        }
    }

    private void paintLeadingGap(Graphics2D g, int x1, int x2, int startTime, int firstTime) {
        // The left edge is outlined only when the range start is inside the view; otherwise the
        // range is cut at x1.
        boolean drawLeft = startTime >= x1;

        int visibleStart = drawLeft ? startTime : x1;
        int visibleEnd = Math.min(x2, firstTime);
        paintRange(g, toPixel(visibleStart), toPixel(visibleEnd), drawLeft, false);
    }

    private void paintBoundary(Graphics2D g, int x1, int x2, int startTime, int endTime) {
        // With no end, there is no boundary to draw, so an empty open-ended series paints nothing.
        if (endTime == 0) return;

        boolean drawLeft = startTime >= x1;
        boolean drawRight = endTime <= x2;

        int visibleStart = drawLeft ? startTime : x1;
        int visibleEnd = drawRight ? endTime : x2;
        paintRange(g, toPixel(visibleStart), toPixel(visibleEnd), drawLeft, drawRight);
    }

    private void paintRange(Graphics2D g, int p1, int p2, boolean drawLeft, boolean drawRight) {
        int top = 6;
        int bottom = 13;

        // A span under 2 pixels becomes a thin mark in the marker series color; a wider one is
        // filled white and outlined top and bottom in black, with sides only where the drawLeft or
        // drawRight flags are set.
        if (p2 - p1 < 2)
            fillSegment(g, getMarkerSeries(), p1, p2 - p1 + 1);
        else {
            fillSegment(g, NoInformationEntry.INSTANCE, p1, p2 - p1 + 1);
            Color color = g.getColor();
            g.setColor(Color.BLACK);

            if (drawLeft)
                g.drawLine(p1, top, p1, bottom);

            if (drawRight)
                g.drawLine(p2, top, p2, bottom);

            g.drawLine(p1, top, p2, top);
            g.drawLine(p1, bottom, p2, bottom);
            g.setColor(color);
        }
    }

    @Override
    public T getItemAt(int row) {
        // The row's inherited item is passed through the panel's rowOf to get the typed series.
        return panel.rowOf(super.getItemAt(row));
    }

    private int toPixel(int p1) {
        // Inverse of the time mapping in paintData: subtract the offset, divide by the scale and
        // truncate.
        return (int) ((p1 - getOffset()) / getScale());
    }

    private static class NoInformationEntry implements Graph2DView {
        /**
         * One shared white entry with index 0, used to fill ranges that have no samples.
         */
        private static NoInformationEntry INSTANCE = new NoInformationEntry();

        @Override
        public String getName() {
            return "[no information]";
        }

        @Override
        public int getIndex() {
            return 0;
        }

        @Override
        public Color getColor() {
            return Color.WHITE;
        }
    }
}
