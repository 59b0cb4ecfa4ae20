/*
 * Charts the number of threads as a single TOTAL line. Each recordSample call copies the
 * thread-count column of a SeriesWriter into that line against the THREADS-category times. Among
 * the charts here, this one alone overrides isCumulative to return false.
 */
package com.zendeno.core.stats;

import com.zendeno.core.CoreMessages;
import com.zendeno.core.telemetry.StatisticsContext;
import com.zendeno.core.telemetry.StatisticsLine;
import com.zendeno.core.data.SeriesWriter;
import com.zendeno.core.heap2.StatusColors;

import java.awt.Color;

/**
 * All threads diagram
 */
public class ThreadStatistics extends Statistics {

    private enum ThreadLine implements Line {

        /**
         * Single line with key "total" and index 1. It takes its color from StatusColors rather
         * than from a literal Color.
         */
        TOTAL(CoreMessages.getString("jfr.thread.statistics.total"), "total", StatusColors.GREEN, 1);

        ThreadLine(String label, String key, Color color, Integer index) {
            this.label = label;
            this.key = key;
            this.color = color;
            this.index = index;
        }

        private final String label;
        private final String key;
        private final Color color;
        private final Integer index;

        /** {@inheritDoc} */
        @Override
        public String toString() {
            return label;
        }

        /** {@inheritDoc} */
        @Override
        public Color getColor() {
            return color;
        }

        /** {@inheritDoc} */
        @Override
        public String getLabel() {
            return label;
        }

        /** {@inheritDoc} */
        @Override
        public String getKey() {
            return key;
        }

        /** {@inheritDoc} */
        @Override
        public Integer getIndex() {
            return index;
        }
    }

    public ThreadStatistics(StatisticsContext context) {
        super(context, StatisticsKind.THREAD_STATISTICS);
    }

    /** {@inheritDoc} */
    @Override
    public Line getCurrentLine() {
        return ThreadLine.TOTAL;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isCumulative() {
        // Overrides the base-class answer so the thread count is treated as not cumulative.
        return false;
    }

    /** {@inheritDoc} */
    @Override
    protected void createLines() {
        addLine(new StatisticsLine(this, ThreadLine.TOTAL));
    }

    /** {@inheritDoc} */
    @Override
    protected void recordSample(SeriesWriter series) {
        // Times are taken from the THREADS category, which matches the thread-count column read
        // next.
        int[] times = series.timesFor(SeriesWriter.Category.THREADS);
        int[] threadCounts = series.getThreadCounts();
        lineFor(ThreadLine.TOTAL).record(threadCounts, times);
    }
}
