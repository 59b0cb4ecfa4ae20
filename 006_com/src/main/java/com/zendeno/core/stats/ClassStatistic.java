/*
 * Class-count statistic. Each status message yields filtered and unfiltered class counts, and
 * their element-wise sum becomes the TOTAL series, which is both the primary and the default
 * series.
 */
package com.zendeno.core.stats;

import com.zendeno.core.model2.SessionOwner;
import com.zendeno.core.graph.SeriesData;
import com.zendeno.core.comm.response.SessionStatusMessage;

public class ClassStatistic extends AbstractStatistic {

    public ClassStatistic(SessionOwner overhead) {
        super(overhead, StatisticType.CLASS_STATISTICS);
    }

    @Override
    public Series getDefaultSeries() {
        return ClassSeries.TOTAL_CLASSES;
    }

    @Override
    protected void initSeries() {
        addPrimarySeries( new SeriesData(this, ClassSeries.TOTAL_CLASSES));
        addSeries( new SeriesData( this, ClassSeries.FILTERED_CLASSES));
        addSeries( new SeriesData( this, ClassSeries.UNFILTERED_CLASSES));
    }

    @Override
    protected void applyResponse(SessionStatusMessage message) {
        int[] timestamps = message.getTimestamps();
        int[] filtered = message.getThreadStates();
        // Filtered counts come from getThreadStates and unfiltered counts from getThreadIds.
        // unfiltered must be at least as long as filtered, or the loop below throws
        // ArrayIndexOutOfBoundsException.
        int[] unfiltered = message.getThreadIds();

        // The clone leaves the filtered array unchanged while the sum is built. Example: filtered
        // {10, 12} and unfiltered {5, 6} give total {15, 18}.
        int[] total = (int[]) filtered.clone();
        for (int i = 0; i < total.length; i++) {
            total[i] += unfiltered[i];
        }

        getSeriesData(ClassSeries.TOTAL_CLASSES).addValues(total, timestamps);
        getSeriesData(ClassSeries.FILTERED_CLASSES).addValues(filtered, timestamps);
        getSeriesData(ClassSeries.UNFILTERED_CLASSES).addValues(unfiltered, timestamps);
    }
}
