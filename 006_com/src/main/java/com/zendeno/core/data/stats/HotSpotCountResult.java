package com.zendeno.core.data.stats;

import com.zendeno.core.model2.SessionOwner;
import com.zendeno.core.stats.TrackerFactory;

/**
 * Tracking result of a hot spot's invocation count: a single column.
 */
public class HotSpotCountResult extends TrackingResult {

    public HotSpotCountResult(SessionOwner owner, String label) {
        super(owner, label);
    }

    @Override
    public TrackerFactory getFactory() {
        return new TrackerFactory(TrackerFactory.HOT_SPOT_COUNT, getLabel(), null, null);
    }

    @Override
    protected String[] getColumnNames() {
        return new String[] {getLabel()};
    }
}
