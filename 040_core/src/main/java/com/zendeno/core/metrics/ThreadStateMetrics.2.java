package com.zendeno.core.metrics;

import com.zendeno.api.agent.probe.Unit;
import com.zendeno.core.comm.commands.ThreadStateCommand;
import com.zendeno.core.telemetry.EventHandler;
import com.zendeno.core.telemetry.Series;
import com.zendeno.core.heap.Colored;

import java.awt.Color;

import net.sf.retrotranslator.runtime.java.lang._Integer;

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
    public ThreadStateMetrics(EventHandler eventHandler) {
        super(eventHandler);
    }


    public ThreadStateMetrics(EventHandler eventHandler, String recordedTypeID) {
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

}
