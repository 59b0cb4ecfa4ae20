/*
 * Charts thread counts by state over time: runnable, blocked, net I/O and waiting lines, plus a
 * total line that is computed rather than read. On each update it reads the thread timestamps and
 * the four per-state count arrays from the probe buffer. It sums these into the total and appends
 * every array to its line against the same timestamps. The feed is accumulating and not sortable,
 * and it reports the total category as its series.
 */
package com.zendeno.core.datafeed;

import com.zendeno.core.CoreMessages;
import com.zendeno.core.data.FeedHost;
import com.zendeno.core.data.FeedLine;
import com.zendeno.core.model.ColorSource;
import com.zendeno.core.source.buffer.ProbeBuffer;

import java.awt.Color;

public class ThreadStatisticsFeed extends DataFeed
{
    private enum ThreadCategory implements SeriesStyle
    {
        /**
         * Ids run 1 total, 2 runnable, 3 waiting, 4 blocked, 5 net I/O, which differs from both
         * the declaration order and the order in which the lines are added.
         */
        TOTAL(CoreMessages.getString("thread.statistics.total"), "total", Color.BLACK, 1),
        RUNNABLE(CoreMessages.getString("thread.statistics.runnable"), "runnable", ColorSource.RUNNABLE_COLOR, 2),
        BLOCKED(CoreMessages.getString("thread.statistics.blocked"), "blocked", ColorSource.BLOCKED_COLOR, 4),
        NETIO(CoreMessages.getString("thread.statistics.threads.net.io"), "netio", ColorSource.NET_IO_COLOR, 5),
        WAITING(CoreMessages.getString("thread.statistics.waiting"), "waiting", ColorSource.WAITING_COLOR, 3);

        private final String label;
        private final String key;
        private final Color color;
        private final Integer id;

        ThreadCategory(String label, String key, Color color, Integer id)
        {
            this.label = label;
            this.key = key;
            this.color = color;
            this.id = id;
        }

        @Override
        public String toString()
        {
            return label;
        }

        @Override
        public Color getColor()
        {
            return color;
        }

        @Override
        public String getLabel()
        {
            return label;
        }

        @Override
        public String getKey()
        {
            return key;
        }

        @Override
        public Integer getId()
        {
            return id;
        }
    }

    public ThreadStatisticsFeed(FeedHost feedHost)
    {
        super(feedHost, TelemetryType.THREAD_STATISTICS);
    }

    @Override
    public SeriesStyle getSeries()
    {
        return ThreadCategory.TOTAL;
    }

    @Override
    public boolean isAccumulating()
    {
        return true;
    }

    @Override
    public boolean isSortable()
    {
        return false;
    }

    @Override
    protected void buildLines()
    {
        // The total goes through setTotalLine rather than addLine; updateData still reaches it
        // through getLine by its style.
        setTotalLine(new FeedLine(this, ThreadCategory.TOTAL));
        addLine(new FeedLine(this, ThreadCategory.RUNNABLE));
        addLine(new FeedLine(this, ThreadCategory.BLOCKED).withFlags(14));
        addLine(new FeedLine(this, ThreadCategory.NETIO).withFlags(14));
        addLine(new FeedLine(this, ThreadCategory.WAITING));
    }

    @Override
    protected void updateData(ProbeBuffer buffer)
    {
        int[] threads = buffer.getTimestamps(ProbeBuffer.BufferKind.THREADS);
        int[] runnable = buffer.getRunnableCounts();
        int[] waiting = buffer.getWaitingCounts();
        int[] blocked = buffer.getBlockedCounts();
        int[] netio = buffer.getNetIoCounts();
        // total is the sum of all thread states
        final int[] total = runnable.clone();
        // Cloning keeps the runnable array intact for its own line; summing into it directly would
        // make the runnable line show the total. For one sample with 3 runnable, 2 waiting, 1
        // blocked and 0 net I/O threads, the total is 6. The other arrays must be at least as long
        // as the runnable one.
        for (int i = 0; i < total.length; i++)
        {
            total[i] += waiting[i] + blocked[i] +netio[i];
        }
        getLine(ThreadCategory.TOTAL).addData(total, threads);
        getLine(ThreadCategory.WAITING).addData(waiting, threads);
        getLine(ThreadCategory.BLOCKED).addData(blocked, threads);
        getLine(ThreadCategory.NETIO).addData(netio, threads);
        getLine(ThreadCategory.RUNNABLE).addData(runnable, threads);
    }
}
