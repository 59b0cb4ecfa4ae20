/*
 * Thread counts by state, drawn stacked because isCumulative is true. Each status message gives
 * runnable, waiting, blocked and net I/O arrays, and their element-wise sum becomes the TOTAL
 * series, which is the primary and default series.
 */
package com.zendeno.core.stats;

import com.zendeno.core.model2.SessionOwner;
import com.zendeno.core.graph.SeriesData;
import com.zendeno.core.comm.response.SessionStatusMessage;

public class ThreadStatistic extends AbstractStatistic {

    public ThreadStatistic(SessionOwner overhead) {
        super(overhead, StatisticType.THREAD_STATISTICS);
    }

    @Override
    public Series getDefaultSeries() {
        return ThreadSeries.TOTAL;
    }

    @Override
    public boolean isCumulative() {
        return true;
    }

    @Override
    public boolean isDetailed() {
        return false;
    }

    @Override
    protected void initSeries() {
        addPrimarySeries( new SeriesData(this, ThreadSeries.TOTAL));
        addSeries( new SeriesData(this, ThreadSeries.RUNNABLE));
        // BLOCKED and NETIO get a minimum version of 14, unlike the other three series.
        addSeries( new SeriesData(this, ThreadSeries.BLOCKED).setMinVersion(14));
        addSeries( new SeriesData(this, ThreadSeries.NETIO).setMinVersion(14));
        addSeries( new SeriesData(this, ThreadSeries.WAITING));
    }

    @Override
    protected void applyResponse(SessionStatusMessage message) {
        int[] timestamps = message.getTimestamps();
        int[] runnable = message.getMonitorCounts();
        int[] waiting = message.getWaitCounts();
        int[] blocked = message.getGcCounts();
        int[] netio = message.getClassCounts();

        // Runnable comes from getMonitorCounts, waiting from getWaitCounts, blocked from
        // getGcCounts and net I/O from getClassCounts. Example: 4 runnable, 2 waiting, 1 blocked
        // and 3 net I/O give a total of 10. Every other array must be at least as long as
        // runnable.
        int[] total = (int[]) runnable.clone();
        for ( int i = 0; i < total.length; i++) {
            total[i] += waiting[i] + blocked[i] + netio[i];
        }

        ((SeriesData) getSeriesData(ThreadSeries.TOTAL)).addValues(total, timestamps);
        ((SeriesData) getSeriesData(ThreadSeries.WAITING)).addValues(waiting, timestamps);
        ((SeriesData) getSeriesData(ThreadSeries.BLOCKED)).addValues(blocked, timestamps);
        ((SeriesData) getSeriesData(ThreadSeries.NETIO)).addValues(netio, timestamps);
        ((SeriesData) getSeriesData(ThreadSeries.RUNNABLE)).addValues(runnable, timestamps);
    }
}
