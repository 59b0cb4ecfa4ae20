/*
 * Range filter over probe events that takes each event's throughput as its counted value.
 */
package com.zendeno.frontend.probefilter;

import com.zendeno.agent.probe.event.ProbeEvent;
import com.zendeno.frontend.filter.LongRange;
import com.zendeno.frontend.view.common.filter.EventFilter;

/**
 * Event filter that reads each event's count from an ProbeEvent.
 */
public class ProbeValueFilter extends EventFilter
{
    public ProbeValueFilter(LongRange range, long value, Runnable listener) {
        super(range, value, listener);
    }

    protected long readCount(ProbeEvent event) {
        return event.getThroughput();
    }

    /**
     * Forwards the superclass's untyped call to the ProbeEvent overload. A non-ProbeEvent argument
     * throws ClassCastException.
     */
    @Override
    protected long readCount(Object event) {
        return readCount((ProbeEvent) event);
    }
}
