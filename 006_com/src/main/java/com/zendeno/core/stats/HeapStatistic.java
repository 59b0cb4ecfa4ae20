/*
 * Memory statistic with TOTAL, FREE and USED series in bytes, plus a capacity. TOTAL is the
 * primary series and USED the default. applyResponse does nothing here, so values arrive from
 * MemoryStatistic or through load and copyFrom. The capacity is written before the superclass data
 * and read back only for version 14 or later.
 */
package com.zendeno.core.stats;

import com.zendeno.api.agent.probe.Unit;
import com.zendeno.core.model2.SessionOwner;
import com.zendeno.core.graph.SeriesData;
import com.zendeno.core.comm.response.SessionStatusMessage;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class HeapStatistic extends AbstractStatistic {

    /**
     * Stays -1 until set. MemoryStatistic sets each pool's capacity from the entry's maximum
     * divided by 1024.
     */
    private int capacity = -1;

    public HeapStatistic(SessionOwner overhead) {
        super(overhead, StatisticType.HEAP_STATISTICS);
    }

    public int getCapacity() {
        return capacity;
    }

    public void setCapacity( int capacity) {
        this.capacity = capacity;
    }

    @Override
    public Series getDefaultSeries() {
        return HeapSeries.USED;
    }

    @Override
    protected void initSeries() {
        addPrimarySeries(new SeriesData(this, HeapSeries.TOTAL));
        addSeries( new SeriesData( this, HeapSeries.FREE));
        addSeries( new SeriesData( this, HeapSeries.USED));
    }

    @Override
    public Unit getUnit() {
        return Unit.BYTES;
    }

    @Override
    public float getScale() {
        // With getDivisor's 1000000 for bytes, this scale sets how raw values become the MB shown
        // on the axis.
        return 1000;
    }

    @Override
    public boolean load(DataInput dataInput, int version) throws IOException {
        if ( dataInput == null) return false;
        // Data older than version 14 has no capacity field, so the current value is kept.
        if ( version >= 14) {
            capacity = dataInput.readInt();
        }
        return super.load(dataInput, version);
    }

    @Override
    public void save( DataOutput dataOutput) throws IOException {
        dataOutput.writeInt( capacity);
        super.save( dataOutput);
    }

    @Override
    protected void applyResponse(SessionStatusMessage message) {
    }
}
