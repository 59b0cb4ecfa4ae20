/*
 * One GC activity series measured in percent. It reads nothing from messages itself, because
 * GcCollectorStatistic fills both its per-collector instances and its own summed series.
 */
package com.zendeno.core.stats;

import com.zendeno.api.agent.probe.Unit;
import com.zendeno.core.model2.SessionOwner;
import com.zendeno.core.graph.SeriesData;
import com.zendeno.core.comm.response.SessionStatusMessage;

public class GcStatistic extends AbstractStatistic {

    public GcStatistic(SessionOwner overhead) {
        super(overhead, StatisticType.GC_STATISTICS);
    }

    @Override
    public Series getDefaultSeries() {
        return GcSeries.ACTIVITY;
    }

    @Override
    protected void initSeries() {
         addSeries(new SeriesData( this, GcSeries.ACTIVITY));
    }

    @Override
    public Unit getUnit() {
        return Unit.PERCENT;
    }

    @Override
    protected void applyResponse(SessionStatusMessage message) {
        // handled as part of GcCollectorStatistic
    }
}
