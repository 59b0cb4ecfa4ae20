/*
 * Payload event that also stores the count; create returns it for throughput events with
 * reentrance checking.
 */
package com.zendeno.agent.probe.events;

public class PayloadCountProbeEvent extends PayloadProbeEvent {
    private int count;

    PayloadCountProbeEvent(int type) {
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
