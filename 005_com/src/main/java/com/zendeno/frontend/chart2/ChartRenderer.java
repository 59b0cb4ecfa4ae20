/*
 * Turns session series into pixel coordinate arrays and paints them. paintAll locks the data set
 * and, for each series, lets buildSeries map the visible sample window to pixels. Line series go
 * through collectExtremes and bar series through collectAverages, and the ChartSeries then draws
 * itself. paintSelection stacks selected series with mergeSeries. valueAt, timesAt and maxValueOf
 * regroup raw samples with the same samplesPerGroup grouping, and every pass skips samples that
 * isGap marks as missing.
 */
package com.zendeno.frontend.chart2;

import com.zendeno.core.profile.AbstractDataSet;
import com.zendeno.core.profile.AbstractTimeSeries;
import com.zendeno.core.profile.SeriesSelection;
import com.zendeno.core.profile.SessionSeries;
import com.zendeno.core.util.collections.intervals.Intervals;
import com.zendeno.core.util.collection.primitive.IntervalsImpl;
import com.zendeno.core.util.collection.primitive.SampleCounter;
import com.zendeno.core.util.collection.primitive.SampleCounterImpl;
import com.zendeno.frontend.chart.AbstractTimeRuler;
import com.zendeno.frontend.chart.TimeChart;

import java.awt.Graphics2D;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Builds renderable series from session data and paints them onto a {@link Graphics2D}.  Line series are reduced to
 * the minimum and maximum value per x-position, bar series are summed up in groups of samples.
 */
public class ChartRenderer {

    /**
     * Maps sample values to pixel rows. getOriginY is handed to every ChartSeries built here, and
     * getBaseline is the row that stacked selection heights are measured from.
     */
    public interface RenderScale {

        int valueToPixel(long value);

        int getOriginY();

        int getBaseline();

        double getScale();

    }

    /**
     * Called by paintAll after a series has been drawn, with the ChartSeries built for it, so
     * markers land on the same coordinates.
     */
    public interface PointPainter {

        void paint(SessionSeries s, ChartSeries cs, Graphics2D g2d);

    }

    /**
     * Target pixel width of one bar group; samplesPerGroup converts it into a sample count using
     * the ruler scale.
     */
    public static final int PIXELS_PER_GROUP = 40;

    /**
     * Returns null when the series has fewer than two samples. timeScale is time units per pixel,
     * so a sample's x is (time - startOffset) / timeScale, rounded.
     */
    public static ChartSeries buildSeries(SessionSeries series, int paintStart, int paintEnd, AbstractTimeRuler ruler, RenderScale scale) {
        int startOffset = ruler.getStartOffset();
        double timeScale = ruler.getScale();

        AbstractTimeSeries.SeriesState state = series.getState();
        SampleCounter samples = state.getValues();
        Intervals times = state.getTimes();
        if (state.size() < 2)
            return null;
        // The window is widened by two samples on each side, so lines entering and leaving the
        // visible range keep their outside neighbours; both ends are clamped to valid indexes.
        int startIndex = Math.max(0, searchIndex(paintStart, startOffset, state, times) - 2);
        int endIndex = Math.min(times.size(), searchIndex(paintEnd, startOffset, state, times) + 2);

        // Buffer size is the smaller of the window length and the visible width in pixels. For
        // example, a span of 1000 at scale 10 gives 100 even if the window holds 500 samples.
        int maxPoints = Math.min(endIndex - startIndex, Math.max(1, (int) Math.round((paintEnd - paintStart) / timeScale)));
        IntervalsImpl xCoords = new IntervalsImpl(maxPoints);
        IntervalsImpl yCoords = new IntervalsImpl(maxPoints);

        if (series.getDataSet().isBarChart()) {
            collectAverages(paintStart, scale, startOffset, ruler, samples, times, startIndex, endIndex, xCoords, yCoords);
        } else {
            collectExtremes(paintStart, scale, startOffset, timeScale, samples, times, startIndex, endIndex, xCoords, yCoords);
        }

        int originY = scale.getOriginY();
        return new ChartSeries(xCoords.toArray(), yCoords.toArray(), originY);
    }

    /**
     * Bounded by the series state's size.
     */
    private static int searchIndex(int time, int startOffset, AbstractTimeSeries.SeriesState state, Intervals times) {
        int end = state.size() - 1;
        return searchIndexBounds(time, startOffset, times, end);
    }

    /**
     * Bounded by the length of the given times, which valueAt uses for the regrouped times of
     * buildSampled.
     */
    private static int searchLastIndex(int time, int startOffset, Intervals times) {
        int end = times.size() - 1;
        return searchIndexBounds(time, startOffset, times, end);
    }

    private static int searchIndexBounds(int time, int startOffset, Intervals times, int end) {
        int lowerCandidate = SessionSeries.searchTime(times, time + startOffset, end);
        // a negative result encodes the insertion point
        if (lowerCandidate < 0)
            lowerCandidate = -lowerCandidate - 1;
        // Clamping keeps the result a valid index. For example, -4 becomes insertion point 3,
        // which is cut to 2 when end is 2.
        lowerCandidate = Math.min(lowerCandidate, end);
        return lowerCandidate;
    }

    // keeps the maximum and the minimum of all samples that fall onto the same x-position
    private static void collectExtremes(int paintStart, RenderScale scale, int startOffset, double timeScale, SampleCounter samples, Intervals times, int startIndex, int endIndex, IntervalsImpl xCoords, IntervalsImpl yCoords) {
        // lastX starts below any real x, so the first sample always opens a new column.
        int lastX = Integer.MIN_VALUE;
        long maxY = Long.MIN_VALUE;
        long minY = Long.MAX_VALUE;
        int sampleCounter = 0;
        for (int i = startIndex; i < endIndex; i++) {
            long y = samples.get(i);
            if (isGap(i, times, paintStart, y))
                continue;

            int x = (int) Math.round((times.get(i) - startOffset) / timeScale);
            int nextX = (i < endIndex - 1) ? (int) Math.round((times.get(i + 1) - startOffset) / timeScale) : x;

            // Samples that round to a column left of the current one are dropped.
            if (x < lastX)
                continue;

            // A new column, a next sample on another column, or a pending count flushes the
            // collected min and max at lastX. When the next sample is several columns away, the
            // count grows by the empty columns in between; x=10 and nextX=13 add 2. Each flush
            // uses up one of them.
            if ((x != lastX) || (lastX != nextX) || sampleCounter > 0) {
                if (x != nextX)
                    sampleCounter += nextX - x - 1;

                if (maxY > Long.MIN_VALUE) {
                    if (sampleCounter > 0)
                        sampleCounter--;
                    addPoint(scale, xCoords, yCoords, lastX, maxY, minY);
                    maxY = Long.MIN_VALUE;
                    minY = Long.MAX_VALUE;
                }
                lastX = x;
            }

            maxY = Math.max(maxY, y);
            minY = Math.min(minY, y);
        }

        // Leftover extremes are flushed. If nothing was collected at all, a zero point is added so
        // the result is never empty.
        if (maxY > Long.MIN_VALUE)
            addPoint(scale, xCoords, yCoords, lastX, maxY, minY);
        else if (xCoords.isEmpty())
            addPoint(scale, xCoords, yCoords, lastX, 0L, 0L);
    }

    /**
     * Despite the name, each bar is the sum of its group. A group closes at absolute indexes
     * divisible by intervalSize or at the window's last index. With intervalSize 4 and window
     * 2..8, sums cover 2..4 and 5..8, each placed at the x of its closing sample. A gap at a
     * closing index carries its group into the next one.
     */
    private static void collectAverages(int paintStart, RenderScale scale, int startOffset, AbstractTimeRuler ruler, SampleCounter samples, Intervals times, int startIndex, int endIndex, IntervalsImpl xCoords, IntervalsImpl yCoords) {
        int intervalSize = samplesPerGroup(ruler);
        long sum = 0L;
        for (int i = startIndex; i < endIndex; i++) {
            long y = samples.get(i);
            if (isGap(i, times, paintStart, y))
                continue;

            int x = (int) Math.round((times.get(i) - startOffset) / ruler.getScale());
            sum += y;
            if ((i % intervalSize == 0) || (i == endIndex - 1)) {
                xCoords.add(x);
                yCoords.add(scale.valueToPixel(sum));
                sum = 0L;
            }
        }
    }

    /**
     * Looks up the regrouped sum at the position found in the regrouped times, clamped to the last
     * group; returns 0 when buildSampled gives null.
     */
    public static long valueAt(int time, SessionSeries series, AbstractTimeRuler ruler) {
        SampledSeries sampled = buildSampled(time, series, ruler);
        if (sampled != null) {
            int pos = searchLastIndex(time, ruler.getStartOffset(), sampled.times);
            return sampled.values.get(pos);
        } else
            return 0L;
    }

    /**
     * Returns the closing times of the groups around time, or null when there are too few samples.
     */
    public static Intervals timesAt(int time, SessionSeries series, AbstractTimeRuler ruler) {
        SampledSeries sampled = buildSampled(time, series, ruler);
        if (sampled != null)
            return sampled.times;
        else
            return null;
    }

    /**
     * Uses the same closing rule as collectAverages but keeps raw times and sums. The window spans
     * two groups on each side of the sample found for time; with intervalSize 5 and centerPos 30
     * it covers 20..39 and closes groups at 20, 25, 30, 35 and 39. Returns null unless at least
     * two groups result.
     */
    private static SampledSeries buildSampled(int time, SessionSeries series, AbstractTimeRuler ruler) {
        AbstractTimeSeries.SeriesState state = series.getState();
        SampleCounter samples = state.getValues();
        Intervals times = state.getTimes();

        if (state.size() < 2)
            return null;

        int intervalSize = samplesPerGroup(ruler);

        int startOffset = ruler.getStartOffset();
        int centerPos = Math.max(0, searchIndex(time, startOffset, state, times));
        int startIndex = Math.max(0, centerPos - 2 * intervalSize);
        int endIndex = Math.min(state.size(), centerPos + 2 * intervalSize);

        Intervals newTimes = new IntervalsImpl();
        SampleCounter newSamples = new SampleCounterImpl();
        long sum = 0L;
        for (int i = startIndex; i < endIndex; i++) {
            long y = samples.get(i);
            if (isGap(i, times, time, y))
                continue;

            int x = times.get(i);
            sum += y;
            if ((i % intervalSize == 0) || (i == endIndex - 1)) {
                newTimes.add(x);
                newSamples.add(sum);
                sum = 0L;
            }
        }
        if (newSamples.size() < 2)
            return null;
        return new SampledSeries(newTimes, newSamples);
    }

    public static long maxValueOf(AbstractDataSet dataSet, AbstractTimeRuler ruler) {
        // Holds the same lock that paintAll takes while iterating the data set's series.
        synchronized (dataSet) {
            long max = 0L;
            Iterator series = dataSet.seriesIterator();
            while (series.hasNext()) {
                SessionSeries s = (SessionSeries) series.next();
                max = Math.max(max, maxGroupSum(s, ruler));
            }
            return max;
        }
    }

    /**
     * Scans every sample, not just a window, and skips only Long.MIN_VALUE values. max starts at
     * 0, so series with only negative sums report 0.
     */
    private static long maxGroupSum(SessionSeries series, AbstractTimeRuler ruler) {
        AbstractTimeSeries.SeriesState state = series.getState();
        SampleCounter samples = state.getValues();
        if (state.size() < 2)
            return 0L;
        int intervalSize = samplesPerGroup(ruler);
        long sum = 0L;
        long max = 0L;
        int count = samples.size();
        for (int i = 0; i < count; i++) {
            long y = samples.get(i);
            if (y == Long.MIN_VALUE)
                continue;
            sum += y;
            if ((i % intervalSize == 0) || (i == count - 1)) {
                max = Math.max(max, sum);
                sum = 0L;
            }
        }
        return max;
    }

    private static int samplesPerGroup(AbstractTimeRuler ruler) {
        // The result is truncated toward zero and kept at least 1, so the modulo checks in the
        // grouping loops never divide by zero.
        return Math.max(1, (int) (PIXELS_PER_GROUP * ruler.getScale() / (double) TimeChart.HUNDRED));
    }

    private static boolean isGap(int i, Intervals times, int time, long y) {
        // && binds tighter than ||. A sample is a gap if its value is Long.MIN_VALUE, or if its
        // timestamp is zero past index 0 while the given time is non-zero.
        return y == Long.MIN_VALUE || times.get(i) == 0 && time != 0 && i > 0;
    }

    private static void addPoint(RenderScale scale, IntervalsImpl xCoords, IntervalsImpl yCoords, int x, long maxY, long minY) {
        xCoords.add(x);
        yCoords.add(scale.valueToPixel(maxY));
        // When min and max differ, a second point at the same x draws a vertical stroke; max 8 and
        // min 3 give two points, while equal values give one.
        if (minY != maxY) {
            xCoords.add(x);
            yCoords.add(scale.valueToPixel(minY));
        }
    }

    public static void paintAll(AbstractDataSet dataSet, int paintStart, int paintEnd, AbstractTimeRuler ruler, RenderScale scale, PointPainter pointPainter, Graphics2D g, List<Runnable> todos) {
        synchronized (dataSet) {
            Iterator series = dataSet.seriesIterator();
            while (series.hasNext()) {
                SessionSeries s = (SessionSeries) series.next();
                ChartSeries cs = buildSeries(s, paintStart, paintEnd, ruler, scale);
                if (cs != null) {
                    if (dataSet.isBarChart())
                        cs.drawBars(s, scale, g, todos);
                    else
                        cs.drawLine(s, g, todos);

                    if (pointPainter != null)
                        pointPainter.paint(s, cs, g);
                }
            }
        }
    }

    public static void paintSelection(SeriesSelection selection, int paintStart, int paintEnd, AbstractTimeRuler ruler, RenderScale scale, Graphics2D g, List<Runnable> todos) {
        synchronized (selection) {
            // The top series seeds the running stack; without it nothing is painted.
            ChartSeries merged = buildSeries(selection.getTopSeries(), paintStart, paintEnd, ruler, scale);
            if (merged == null)
                return;

            Iterator reverseList = selection.iterateSeries(selection.getSeriesList(), false);
            while (reverseList.hasNext()) {
                SessionSeries series = (SessionSeries) reverseList.next();
                // Each series is first filled between the current stack and the baseline. Its own
                // heights are then stacked onto the stack for the next round, and series that
                // build to null only get the fill.
                merged.drawArea(series, scale.getBaseline(), g, todos);

                ChartSeries other = buildSeries(series, paintStart, paintEnd, ruler, scale);
                if (other == null)
                    continue;
                merged = mergeSeries(other, merged, scale);
            }
        }
    }

    // stacks cs on top of baseSeries, averaging the base values that share an x-position
    private static ChartSeries mergeSeries(ChartSeries cs, ChartSeries baseSeries, RenderScale scale) {
        // findPosition returns the first equal x or a negative insertion point. -1 means the x
        // lies before every base point, so base point 0 is used once. Other in-range negatives
        // step back to the last base point before x, while points past the end keep a negative pos
        // and get no base offset.
        int[] yCoords = new int[cs.count];
        for (int i = 0; i < cs.count; i++) {
            int xp = cs.xs[i];
            int pos = findPosition(baseSeries, xp);
            int ypCounter = 0;
            boolean plateau = false;
            if (pos < 0 && pos >= -baseSeries.count) {
                if (pos == -1) {
                    pos = 0;
                    plateau = true;
                } else
                    pos = -pos - 2;
            }

            int bp = 0;
            if (pos >= 0) {
                // Averages the base rows from pos up to the last base x not greater than xp, using
                // truncating integer division. For base xs [10,10,20] and ys [50,60,40], xp=10
                // gives 55 and xp=15 gives 60.
                while (pos + ypCounter < baseSeries.count && (plateau || baseSeries.xs[pos + ypCounter] <= xp)) {
                    plateau = false;
                    ypCounter++;
                    bp += baseSeries.ys[pos + ypCounter - 1];
                }
                if (ypCounter > 1)
                    bp /= ypCounter;
            }
            // The height above the baseline is added onto the base row. For example, baseline 100,
            // cs.y 70 and bp 55 give 85.
            yCoords[i] = scale.getBaseline() - cs.ys[i] + bp;
        }
        return new ChartSeries(cs.xs, yCoords, scale.getOriginY());
    }

    private static int findPosition(ChartSeries series, int x) {
        // Needs xs sorted ascending. With duplicates, binarySearch may hit any equal entry, so the
        // loop walks back to the first one.
        int pos = Arrays.binarySearch(series.xs, x);
        while (pos > 0 && series.xs[pos - 1] == x)
            pos--;
        return pos;
    }

    /**
     * Pairs the closing time of each group with its sum, as built by buildSampled.
     */
    private static class SampledSeries {
        final Intervals times;
        final SampleCounter values;

        public SampledSeries(Intervals times, SampleCounter values) {
            this.times = times;
            this.values = values;
        }
    }
}
