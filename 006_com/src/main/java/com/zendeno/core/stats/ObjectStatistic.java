package com.zendeno.core.stats;

import com.zendeno.core.model2.SessionOwner;
import com.zendeno.core.graph.SeriesData;
import com.zendeno.core.comm.response.SessionStatusMessage;

/**
 * Object counts, split into non-array objects and arrays, plus their total.
 */
public class ObjectStatistic extends AbstractStatistic {

    public ObjectStatistic(SessionOwner overhead) {
        super(overhead, StatisticType.OBJECT_STATISTICS);
    }

    @Override
    public Series getDefaultSeries() {
        return ObjectSeries.TOTAL_OBJECTS;
    }

    @Override
    protected void initSeries() {
        addPrimarySeries( new SeriesData(this, ObjectSeries.TOTAL_OBJECTS));
        addSeries( new SeriesData( this, ObjectSeries.NON_ARRAYS));
        addSeries( new SeriesData( this, ObjectSeries.ARRAYS));
    }

    @Override
    protected void applyResponse(SessionStatusMessage message) {
        int[] timestamps = message.getTimestamps();
        // The third and fourth int columns of a sample hold the object and array counts.
        int[] nonArrays = message.getCpuTimes();
        int[] arrays = message.getUserTimes();

        // The total is nonArrays plus arrays element by element; the arrays column is no shorter.
        int[] total = (int[]) nonArrays.clone();
        for (int i = 0; i < total.length; i++) {
            total[i] += arrays[i];
        }

        getSeriesData(ObjectSeries.TOTAL_OBJECTS).addValues(total, timestamps);
        getSeriesData(ObjectSeries.NON_ARRAYS).addValues(nonArrays, timestamps);
        getSeriesData(ObjectSeries.ARRAYS).addValues(arrays, timestamps);
    }
}
