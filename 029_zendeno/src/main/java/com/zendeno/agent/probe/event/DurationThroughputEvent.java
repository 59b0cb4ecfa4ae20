package com.zendeno.agent.probe.event;

/**
 * A read throughput event: the count it is given is its throughput, as in PayloadThroughputEvent.
 */
public class DurationThroughputEvent extends DurationProbeEvent {

    private int throughput;

    DurationThroughputEvent(int descriptor) {
        super(descriptor);
    }

    @Override
    public int getThroughput() {
        return throughput;
    }

    @Override
    public BaseProbeEvent withCount(int count) {
        this.throughput = count;
        return this;
    }
}
