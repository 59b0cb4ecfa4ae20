/*
 * Time filter over phase lists that gives the shared range filter the raw timestamp of each phase
 * list.
 */
package com.zendeno.frontend.gctelemetry;

import com.zendeno.core.heap.PhaseList;
import com.zendeno.frontend.filter.model.LongRange;
import com.zendeno.frontend.views.analysis.filter.AbstractTimeFilter;

/**
 * time filter on the timestamps of phase lists
 */
public class TimeLineTask extends AbstractTimeFilter {
    public TimeLineTask(LongRange range, long xShift, Runnable afterFilter) {
        super(range, xShift, afterFilter);
    }

    protected long getTimestamp(PhaseList phaseList) {
        return phaseList.getTimestamp();
    }

    @Override
    protected long getTime(Object o) {
        // Objects handed in untyped are treated as phase lists.
        return getTimestamp((PhaseList) o);
    }
}
