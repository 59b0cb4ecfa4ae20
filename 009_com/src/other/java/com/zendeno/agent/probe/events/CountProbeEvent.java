/*
 * Object-id event that also stores the count; create returns it for throughput events without
 * reentrance checking.
 */
package com.zendeno.agent.probe.events;

public class CountProbeEvent extends ObjectIdProbeEvent {
    private int count;

    CountProbeEvent(int type) {
        super(type);
    }

    @Override
    public int getCount() {
        return this.count;
    }

    @Override
    public BaseProbeEvent setCount(int aCount) {
        this.count = aCount;
        return this;
    }
}
