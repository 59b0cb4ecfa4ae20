package com.zendeno.agent.probe.event;

/**
 * A payload event that keeps its throughput count, which the base class ignores.
 */
public class PayloadThroughputEvent extends PayloadProbeEvent {

    private int throughput;

    PayloadThroughputEvent(int descriptor) {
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
