package com.zendeno.core.metrics;

import com.zendeno.api.agent.probe.Unit;
import com.zendeno.core.comm.commands.ThreadStateCommand;
import com.zendeno.core.comm.data.TelemetryArrayResponse;
import com.zendeno.core.heap.Colored;
import com.zendeno.core.telemetry.ChartHost;
import com.zendeno.core.telemetry.Series;

import java.awt.Color;

import net.sf.retrotranslator.runtime.java.lang._Integer;

/**
 * Stacked, absolute chart of thread counts by state.
 */
public class ThreadStateMetrics extends StatisticsModule {


    /**
     * The code values 0 to 4 follow declaration order; TOTAL is kept apart from the state series.
     */
    public enum ThreadState implements StatisticKey {

        RUNNABLE(ThreadStateCommand.COMMAND_RUNNING, Colored.RUNNABLE, _Integer.valueOf(0)),
        WAITING (ThreadStateCommand.COMMAND_SLEEPING, Colored.WAITING, _Integer.valueOf(1)),
        BLOCKED (ThreadStateCommand.COMMAND_BLOCKING, Colored.BLOCKED, _Integer.valueOf(2)),
        NET_IO  (ThreadStateCommand.COMMAND_NET_IO, Colored.NET_IO, _Integer.valueOf(3)),
        /**
         * Not backed by a thread state command, so its label and key are given directly.
         */
        TOTAL   ("Total time", "total", new Color(0xff00ff), _Integer.valueOf(4));
        
        private String  description;
        private String  key;
        private Color   color;
        private Integer code;


        private ThreadState(String description, String key, Color color, Integer code) {
            this.description = description;
            this.key = key;
            this.color = color;
            this.code = code;
        }


        private ThreadState(ThreadStateCommand command, Color color, Integer code) {
            this(command.getLabel(), command.getKey(), color, code);
        }
        

        public String toString() {
            return description;
        }


        public Color getColor() {
            return color;
        }


        public String getDescription() {
            return description;
        }


        public String getKey() {
            return key;
        }


        public Integer getCode() {
            return code;
        }
    }



    /**
     * This constructor does not initialize, so no entries exist until initialize is called
     * elsewhere.
     */
    public ThreadStateMetrics(ChartHost eventHandler) {
        super(eventHandler);
    }


    public ThreadStateMetrics(ChartHost eventHandler, String recordedTypeID) {
        super(eventHandler, recordedTypeID);
        initialize();
    }


    public StatisticsType getType() {
        return StatisticsType.HOTSPOTS;
    }


    public StatisticKey getPrimaryKey() {
        return ThreadState.RUNNABLE;
    }


    public Unit getUnit() {
        return Unit.MICROSECONDS;
    }


    public Series getTotalState() {
        return getEntry(ThreadState.TOTAL);
    }

    public StatisticKey getLabel()
    {
        return ThreadState.TOTAL;
    }

    public boolean isStacked()
    {
        return true;
    }

    public boolean isRelative()
    {
        return false;
    }


        
    /**
     * Without a recorded type id no series are created at all.
     */
    protected void createEntries() {
        if(getRecordedTypeId() == null)
            return;

        // TOTAL is set as the total series, not added with the four states.
        setTotalSeries(new Series(this, ThreadState.TOTAL));

        addSeries(new Series(this, ThreadState.RUNNABLE));
        addSeries(new Series(this, ThreadState.WAITING));
        addSeries(new Series(this, ThreadState.BLOCKED));
        addSeries(new Series(this, ThreadState.NET_IO));
        
    }

    /*
     * Merged from the earlier ThreadStateMetrics.java, which built this class on MetricBase. Its
     * constructor, createEntries, accumulate and nested ThreadState clash with the StatisticsModule
     * version above (the one StatisticsType.HOTSPOTS needs), so they are kept here as text only,
     * in this and the following comment blocks down to the end of the class.
public class ThreadStateMetrics extends MetricBase
    public ThreadStateMetrics(ChartHost eventHandler)
    {
        super(eventHandler, TelemetryType.THREAD_STATISTICS);
    }

    protected void createEntries()
    {
        setTotalSeries(new Series(this, ThreadState.TOTAL));

        addSeries(new Series(this, ThreadState.RUNNABLE));
        // Blocked and Net I/O series share flag value 14; the other states use default flags.
        addSeries(new Series(this, ThreadState.BLOCKED).withFlags(14));
        addSeries(new Series(this, ThreadState.NETIO).withFlags(14));
        addSeries(new Series(this, ThreadState.WAITING));
    }
     */

    /**
     * The response reuses generic count arrays for thread states. Runnable arrives in alloc counts,
     * waiting in block counts, blocked in lock counts and Net I/O in exception counts.
     */
    /*
    protected void accumulate(TelemetryArrayResponse sample)
    {
        int[] timestamps = sample.getTimestamps();
        int[] runnables = sample.getAllocCounts();
        int[] waiting = sample.getBlockCounts();
        int[] blocked = sample.getLockCounts();
        int[] netIO = sample.getExceptionCounts();

        // the total is the sum over all thread states
        int[] total = (int[])runnables.clone();
        // All four arrays are indexed by the length of the runnable array. Each is expected to be at
        // least that long.
        for (int i = 0; i < total.length; i++) {
            total[i] += waiting[i] + blocked[i] + netIO[i];
        }
        // The total is a fresh clone, so adding it does not alias the runnable array also passed
        // below. For example, runnable 3, waiting 2, blocked 1 and Net I/O 0 give a total of 5.
        getSeries(ThreadState.TOTAL).addValues(total, timestamps);
        getSeries(ThreadState.WAITING).addValues(waiting, timestamps);
        getSeries(ThreadState.BLOCKED).addValues(blocked, timestamps);
        getSeries(ThreadState.NETIO).addValues(netIO, timestamps);
        getSeries(ThreadState.RUNNABLE).addValues(runnables, timestamps);
    }
     */

    /**
     * Sort order runs total 1, runnable 2, waiting 3, blocked 4, Net I/O 5, independent of
     * declaration order.
     */
    /*
    private enum ThreadState
      implements StatisticKey
    {
        TOTAL("Total number of threads", "total", Color.BLACK, _Integer.valueOf(1)),

        RUNNABLE("Runnable threads", "runnable", Colored.RUNNABLE_COLOR, _Integer.valueOf(2)),

        BLOCKED("Blocked threads", "waiting", Colored.BLOCKED_COLOR, _Integer.valueOf(4)),

        NETIO("Threads in Net I/O", "netio", Colored.NET_IO_COLOR, _Integer.valueOf(5)),

        WAITING("Waiting threads", "waiting", Colored.WAITING_COLOR, _Integer.valueOf(3));
        private String description;
        private String key;
        private Color color;
        private Integer sortOrder;

        private ThreadState(String description, String key, Color color, Integer sortOrder)
        {
            this.description = description;
            this.key = key;
            this.color = color;
            this.sortOrder = sortOrder;
        }

        public String toString()
        {
            return this.description;
        }

        public Color getColor()
        {
            return this.color;
        }

        public String getDescription()
        {
            return this.description;
        }

        public String getKey()
        {
            return this.key;
        }

        public Integer getSortOrder()
        {
            return this.sortOrder;
        }
    }
     */

}
