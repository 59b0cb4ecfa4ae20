/*
 * Rates of recorded objects. FREED comes from getObjectCounts and CREATED from getSafepointCounts
 * of each status message. The CREATED series carries a RecordedObjectFilter, which accepts version
 * 14 or later, or older data only when the owner's isEnabled returns true.
 */
package com.zendeno.core.stats;

import com.zendeno.core.model2.SessionOwner;
import com.zendeno.core.graph.SeriesData;
import com.zendeno.core.comm.response.SessionStatusMessage;

import java.io.DataInput;
import java.io.IOException;

public class RecordedObjectStatistic extends AbstractStatistic {

    public RecordedObjectStatistic(SessionOwner overhead) {
        super(overhead, StatisticType.RECORDED_THROUGHPUT);
    }

    @Override
    public Series getDefaultSeries() {
        return RecordedObjectSeries.FREED;
    }

    @Override
    public boolean load( DataInput dataInput, int version) throws IOException {
        // The version is checked after super.load, whose reload has rebuilt the series, and only
        // then is CREATED enabled for data older than 14.
        boolean result = super.load( dataInput, version);
        if ( version < 14) {
            enableSeries( RecordedObjectSeries.CREATED);
        }
        return result;
    }

    @Override
    protected void initSeries() {
        addSeries(new SeriesData( this, RecordedObjectSeries.FREED));
        SeriesData created = new SeriesData( this, RecordedObjectSeries.CREATED);
        created.setFilter( new RecordedObjectFilter(this));
        addSeries( created);
    }

    @Override
    protected void applyResponse(SessionStatusMessage message) {
        int[] timestamps = message.getTimestamps();
        int[] freed = message.getObjectCounts();
        int[] created = message.getSafepointCounts();

        getSeriesData( RecordedObjectSeries.FREED).addValues(freed, timestamps);
        SeriesData createdValues = getSeriesData( RecordedObjectSeries.CREATED);
        // CREATED values are added only when getSeriesData finds that series, whereas FREED is
        // assumed present.
        if (createdValues != null) {
            createdValues.addValues(created, timestamps);
        }
    }
}
