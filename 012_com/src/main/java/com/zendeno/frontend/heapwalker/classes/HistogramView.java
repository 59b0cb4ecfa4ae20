/*
 * Draws a bar histogram from the entries of a ChronoUpdate for the chrono table that hosts it, and
 * exposes the same bins as table rows through fillRow. setData stores and sorts the entries.
 * rebuildBins then groups them into fixed-width time bins, updates maxBinCount and rescales before
 * the chart repaints. paintData and fillRow only read the resulting bins. Tick-mark, grid and
 * view-scope choices are read from the host's summary model on every call.
 */
package com.zendeno.frontend.heapwalker.classes;

import java.awt.Color;
import java.awt.Graphics2D;
import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.swing.Box;

import com.zendeno.core.comm.messages.ChronoUpdate;
import com.zendeno.core.model.IntPair;
import com.zendeno.frontend.MainViewPanel;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.chart.GraphBase;
import com.zendeno.frontend.chart.LoadedClass;
import com.zendeno.frontend.chart.options.TickMarks;
import com.zendeno.frontend.chart.options.ViewScope;

public class HistogramView extends GraphBase<MainWindow> {

    private static final int defaultBinCount = 50;
    private static final int unitScale2 = 10;
    private static final int minBinWidth = 20;
    private static final Color barColor = new Color(128, 0, 0);
    private static final Color barBorderColor = new Color(128, 128, 128);

    private ChronoView.ChronoTable host;
    private ChronoUpdate data;
    private List<Bin> bins = new ArrayList<Bin>();
    /**
     * Largest bin count, never below 10; getDataMax returns it to size the value axis.
     */
    private int maxBinCount = 10;
    private Comparator<IntPair> comparator;
    private int binWidth;

    public HistogramView(ChronoView.ChronoTable host) {
        super(host);
        this.host = host;
        host.getMainWindow().addSessionListener(this);
        comparator = new IntPair.Ascending();
        initializeGraph();
    }

    public void setData(ChronoUpdate data, boolean reuseMinMax) {
        this.data = data;
        if (!reuseMinMax) {
            clearRanges();
        }
        if (data == null) {
            clearData();
        } else {
            // The sort must come before rebuildBins, because binning opens a new bin only when a
            // timestamp passes the current bin's end, so unordered entries would produce extra
            // bins.
            Collections.sort(data.getChildren(), comparator);
        }
        rebuildBins();
        refreshLabels();
        repaintChart();
    }

    public boolean handleSelection(int type) {
        // Bins are rebuilt only when the superclass reports that the selection changed, since bin
        // width depends on the current unit scale.
        boolean result = super.handleSelection(type);
        if (result) {
            rebuildBins();
        }
        return result;
    }

    protected void onDataChanged() {
        rebuildBins();
        getView().refresh();
    }

    public void addToolbarComponents(Box toolbar) {
        toolbar.add(getSelectAllButton());
        toolbar.add(getZoomButton());
        toolbar.add(Box.createHorizontalStrut(5));
        toolbar.add(getResetButton());
        toolbar.add(Box.createHorizontalStrut(5));
        toolbar.add(getClearButton());
    }

    protected String getUnit() {
        return "";
    }

    protected int getCellWidth() {
        return 50;
    }

    protected int getDisplayColumnCount() {
        return 3;
    }

    public void exportTo(PrintWriter writer, File file) {
    }

    public IntPair createDataRange(LoadedClass entity) {
        // Example: with a main view duration of 100 and a start of 5, the range begins at (5 +
        // 100) * 10 = 1050.
        return new IntPair(toPixels2(entity.getStart()), toPixels2(entity.getEnd()));
    }

    // inverse of the timestamp conversion in rebuildBins
    private int toPixels2(int timestamp) {
        return (timestamp + getBaseOffset()) * unitScale2;
    }

    protected Box createToolbar2() {
        return Box.createHorizontalBox();
    }

    protected void refreshLayout() {
        super.refreshLayout();
        getStatusLabel().setVisible(false);
    }

    protected boolean isScrollable() {
        return true;
    }

    protected int getMaxScroll() {
        // host is assigned only after super(host) returns, so any call made before then gets 0.
        if (host == null) {
            return 0;
        } else {
            MainViewPanel mainView = getChartContext().getMainView();
            return host.getOwner().getContainer().getSnapshot().getTotalDuration() - mainView.getDuration();
        }
    }

    protected int getBaseOffset() {
        return getChartContext().getMainView().getDuration();
    }

    protected int getMaxValue() {
        return unitScale2;
    }

    protected int getDataMax() {
        return maxBinCount;
    }

    protected boolean hasRetainedMode() {
        TickMarks tickMarks = host.getSummaryModel().getTickMarks();
        return tickMarks == TickMarks.MAJOR || tickMarks == TickMarks.MAJOR_AND_MINOR;
    }

    protected boolean isRetainedMode() {
        return host.getSummaryModel().getTickMarks() == TickMarks.MAJOR_AND_MINOR;
    }

    protected boolean isViewScopeTimeOrEntire() {
        ViewScope viewScope = host.getSummaryModel().getViewScope();
        return viewScope == ViewScope.TIME_SCALE || viewScope == ViewScope.ENTIRE_VIEW;
    }

    protected boolean isAllocationOnly() {
        return host.getSummaryModel().getViewScope() == ViewScope.ENTIRE_VIEW;
    }

    protected boolean hasGrid() {
        TickMarks tickMarks = host.getSummaryModel().getGridTickMarks();
        return tickMarks == TickMarks.MAJOR || tickMarks == TickMarks.MAJOR_AND_MINOR;
    }

    protected boolean showTickLabels() {
        return host.getSummaryModel().getGridTickMarks() == TickMarks.MAJOR_AND_MINOR;
    }

    protected void paintData(Graphics2D g, int minTime, int maxTime) {
        if (data == null) {
            return;
        }

        for (Bin bin : bins) {
            // Bins lying wholly before minTime or wholly after maxTime are skipped; a bin that
            // touches either bound is still drawn.
            if (Bin.getEnd(bin) < minTime || Bin.getStart(bin) > maxTime) {
                continue;
            }
            int barX = (int) (Bin.getStart(bin) / getUnitScale());
            // Every bar has the same binWidth, and its height runs from the y of its count down to
            // the bottom of the plot.
            int barWidth = binWidth;
            int barY = yForValue(Bin.getCount(bin));
            int barHeight = getBottomY() - barY;
            Color oldColor = g.getColor();
            g.setColor(barColor);
            g.fillRect(barX, barY, barWidth, barHeight);
            g.setColor(barBorderColor);
            g.drawRect(barX, barY, barWidth, barHeight);
            g.setColor(oldColor);
        }
    }

    private void rebuildBins() {
        bins.clear();
        if (data != null) {
            // Example: a level of 100000 with a unit scale of 10 gives 100000 / 10 / 10 = 1000. A
            // level of 1000 would give 10, which is raised to minBinWidth 20.
            binWidth = Math.max(minBinWidth, (int) (data.getLevel() / unitScale2 / getUnitScale()));

            int binRange = (int) (binWidth * getUnitScale());
            int timeOffset = getChartContext().getMainView().getDuration();
            Bin bin = null;
            Iterator iter = data.getChildren().iterator();
            // This first next() is unconditional, so the children list must hold at least one
            // entry.
            iter.next(); // skip the first element
            while (iter.hasNext()) {
                IntPair entry = (IntPair) iter.next();
                // Example: a first value of 12000 with a main view duration of 100 gives 12000 /
                // 10 - 100 = 1100.
                int timestamp = entry.getFirst() / unitScale2 - timeOffset;
                int count = entry.getSecond();
                // A timestamp equal to the current bin's end stays in that bin. Only a larger one
                // opens a new bin aligned down to a multiple of binRange: with a range of 200,
                // 1100 starts a bin at 1000 that ends at 1200.
                if (bin == null || Bin.getEnd(bin) < timestamp) {
                    int binStart = (timestamp / binRange) * binRange;
                    int binEnd = binStart + binRange;
                    bin = new Bin(binStart, binEnd);
                    bins.add(bin);
                }
                Bin.addToCount(bin, count);
            }
        }

        recomputeMaxBinCount();
        recalcScale();
    }

    private void recomputeMaxBinCount() {
        // Starting from 10 keeps the axis from collapsing when there are no bins or every count is
        // small.
        maxBinCount = 10;
        for (Bin bin : bins) {
            maxBinCount = Math.max(maxBinCount, Bin.getCount(bin));
        }
    }

    public boolean fillRow(int row, List<String> data) {
        // Returning false once row reaches the number of bins tells the caller that no rows are
        // left.
        if (row >= bins.size()) {
            return false;
        }
        Bin bin = bins.get(row);
        // The start is divided by timeDivisor and rounded to three decimals; for example, 12345
        // with a divisor of 1000 becomes 12.345.
        data.add(String.valueOf(Math.round(1000f * Bin.getStart(bin) / timeDivisor) / 1000f));
        data.add(String.valueOf(Bin.getCount(bin)));
        return true;
    }

    /**
     * One histogram bar: a time interval from start to end plus the summed counts of the entries
     * placed in it. count starts at 0 and grows only through addToCount.
     */
    private static class Bin {

        private int start;
        private int end;
        private int count;

        public Bin(int start, int end) {
            this.start = start;
            this.end = end;
        }

        public String toString() {
            return "Bin: start " + start + " end " + end + " count " + count;
        }

        static int getEnd(Bin bin) {
            return bin.end;
        }

        static int getStart(Bin bin) {
            return bin.start;
        }

        static int getCount(Bin bin) {
            return bin.count;
        }

        static int addToCount(Bin bin, int count) {
            return bin.count += count;
        }
    }

}
