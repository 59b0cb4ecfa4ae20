/*
 * Maps a stored integer to a statistics module class and builds an instance of that class by
 * reflection.
 */
package com.zendeno.core.metrics;

import com.zendeno.core.telemetry.ChartHost;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public enum StatisticsType {

    CONTROL_OBJECTS(ValueSeries.class),
    HOTSPOTS       (ThreadStateMetrics.class),
    COUNT          (CountStatistics.class);


    public static StatisticsModule read(DataInput data, ChartHost eventHandler) throws IOException {
        // The stored value is an ordinal, so reordering or inserting constants changes what
        // existing data decodes to. An out-of-range value throws ArrayIndexOutOfBoundsException.
        int ordinal = data.readInt();
        return values()[ordinal].create(eventHandler);
    }


    private Class<? extends StatisticsModule> statisticsClass;


    StatisticsType(Class<? extends StatisticsModule> statisticsClass) {
        this.statisticsClass = statisticsClass;
    }


    public void write(DataOutput data) throws IOException {
        data.writeInt(ordinal());
    }


    /**
     * Each class needs a public constructor taking only a ChartHost; any failure is rethrown
     * unchecked.
     */
    public StatisticsModule create(ChartHost eventHandler) {
        try {
            return statisticsClass.getConstructor(ChartHost.class).newInstance(eventHandler);
        }
        catch (Throwable t) {
            throw new RuntimeException(t);
        }
    }

}
