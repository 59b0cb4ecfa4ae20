/*
 * Feeds thread-count series by state from telemetry data: total, runnable, blocked, net I/O and
 * waiting. createSeries registers the total through addTotalSeries and the four state lines
 * through putEntry. update reads one array per state, sums the arrays into a total, and appends
 * each array to its series together with the shared sample array. The constructor binds this feed
 * to THREAD_STATISTICS.
 */
package com.zendeno.core.d.telemetry;

import com.zendeno.core.stats.Line;
import com.zendeno.core.CoreMessages;
import com.zendeno.core.snapshot.TelemetryData;
import com.zendeno.core.model.ModelListener;
import com.zendeno.core.profile.SessionSeries;
import com.zendeno.core.model.ColorSource;

import java.awt.Color;

public class ThreadStatistics2 extends MetricSeries {

    private enum ThreadCategory implements Line {
        TOTAL(CoreMessages.getString("thread.statistics.total"), "total", Color.BLACK, 1),
        RUNNABLE(CoreMessages.getString("thread.statistics.runnable"), "runnable", ColorSource.RUNNABLE_COLOR, 2),
        BLOCKED(CoreMessages.getString("thread.statistics.blocked"), "blocked", ColorSource.BLOCKED_COLOR, 4),
        NETIO(CoreMessages.getString("thread.statistics.threads.net.io"), "netio", ColorSource.NET_IO_COLOR, 5),
        /**
         * WAITING is declared last but has index 3, so it sits between runnable and blocked in
         * display order.
         */
        WAITING(CoreMessages.getString("thread.statistics.waiting"), "waiting", ColorSource.WAITING_COLOR, 3);

        private final String label;
        private final String key;
        private final Color color;
        private final Integer order;

        ThreadCategory(String label, String key, Color color, Integer order) {
            this.label = label;
            this.key = key;
            this.color = color;
            this.order = order;
        }

        @Override
        public String toString() {
            return label;
        }

        @Override
        public Color getColor() {
            return color;
        }

        @Override
        public String getLabel() {
            return label;
        }

        @Override
        public String getKey() {
            return key;
        }

        @Override
        public Integer getIndex() {
            return order;
        }
    }

    public ThreadStatistics2(ModelListener metaProvider) {
        super(metaProvider, TelemetryType.THREAD_STATISTICS);
    }

    @Override
    public Line defaultKey() {
        return ThreadCategory.TOTAL;
    }

    @Override
    public boolean isShowTotal() {
        return true;
    }

    @Override
    public boolean isCumulative() {
        return false;
    }

    @Override
    protected void createSeries() {
        addTotalSeries(new SessionSeries(this, ThreadCategory.TOTAL));
        putEntry(new SessionSeries(this, ThreadCategory.RUNNABLE));
        // Blocked and net I/O series are read only from data of version 14 on.
        putEntry(new SessionSeries(this, ThreadCategory.BLOCKED).setThreshold(14));
        putEntry(new SessionSeries(this, ThreadCategory.NETIO).setThreshold(14));
        putEntry(new SessionSeries(this, ThreadCategory.WAITING));
    }

    @Override
    protected void update(TelemetryData telemetryData) {
        int[] samples = telemetryData.getSamples(TelemetryData.Category.THREADS);
        // Each state's counts come from the getter shown. This mapping decides which line shows
        // which array, so changing a getter moves data between lines.
        int[] runnable = telemetryData.getThreadCounts();
        int[] waiting = telemetryData.getCpuTimes();
        int[] blocked = telemetryData.getGcTimes();
        int[] netIo = telemetryData.getNonHeapUsage();
        // The clone keeps the runnable array unchanged, because that array is added to its own
        // series afterwards. With runnable 3, waiting 2, blocked 1 and net I/O 0, total is 6 and
        // runnable stays 3.
        int[] total = runnable.clone();
        // The loop runs over the length of runnable, so the other three arrays must be at least
        // that long or indexing throws.
        for (int i = 0; i < total.length; i++) {
            total[i] += waiting[i] + blocked[i] + netIo[i];
        }
        // Every series receives the same samples array, so values line up index by index across
        // all lines.
        getEntry(ThreadCategory.TOTAL).add(total, samples);
        getEntry(ThreadCategory.WAITING).add(waiting, samples);
        getEntry(ThreadCategory.BLOCKED).add(blocked, samples);
        getEntry(ThreadCategory.NETIO).add(netIo, samples);
        getEntry(ThreadCategory.RUNNABLE).add(runnable, samples);
    }
}
