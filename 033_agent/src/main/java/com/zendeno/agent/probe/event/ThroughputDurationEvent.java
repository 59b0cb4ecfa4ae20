/*
 * Duration event that also stores the throughput which the base class drops.
 */
package com.zendeno.agent.probe.event;

/**
 * An event with duration and throughput.
 */
public class ThroughputDurationEvent extends DurationEvent {
    /**
     * Zero until set, which is what the base getter returns.
     */
    private int throughput;

    ThroughputDurationEvent(int type) {
        super(type);
    }

    public int getThroughput() {
        return throughput;
    }

    public CustomEvent setThroughput(int throughput) {
        this.throughput = throughput;
        return this;
    }
}
