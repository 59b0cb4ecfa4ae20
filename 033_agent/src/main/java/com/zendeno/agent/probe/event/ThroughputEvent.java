/*
 * Identified event that stores the throughput which the base class drops.
 */
package com.zendeno.agent.probe.event;

/**
 * An event with throughput, but no duration.
 */
public class ThroughputEvent extends IdentifiedEvent {
    /**
     * Zero until set, matching the base default.
     */
    private int throughput;

    ThroughputEvent(int type) {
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
