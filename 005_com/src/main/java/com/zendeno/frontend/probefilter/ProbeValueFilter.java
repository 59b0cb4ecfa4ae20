package com.zendeno.frontend.probefilter;

import com.zendeno.agent.probe.data.EventListener2;
import com.zendeno.frontend.filter.LongRange;
import com.zendeno.frontend.view.common.filter.EventFilter;

/**
 * Event filter that reads each event's count from an EventListener2.
 */
public class ProbeValueFilter extends EventFilter
{
    public ProbeValueFilter(LongRange range, long value, Runnable listener) {
        super(range, value, listener);
    }

    protected long readCount(EventListener2 event) {
        return event.getCount();
    }

    @Override
    protected long readCount(Object event) {
        return readCount((EventListener2) event);
    }
}
