package com.zendeno.core.data.stats;

import com.zendeno.api.agent.probe.Unit;
import com.zendeno.core.model2.SessionOwner;
import com.zendeno.core.stats.TrackerFactory;

/**
 * Tracking result of a hot spot's time: a single column in microseconds.
 */
public class HotSpotTimeResult extends TrackingResult {

    public HotSpotTimeResult(SessionOwner owner, String label) {
        super(owner, label);
    }

    @Override
    public TrackerFactory getFactory() {
        return new TrackerFactory(TrackerFactory.HOT_SPOT_TIME, getLabel(), null, null);
    }

    @Override
    protected String[] getColumnNames() {
        return new String[] {getLabel()};
    }

    @Override
    public Unit getUnit() {
        return Unit.MICROSECONDS;
    }
}
