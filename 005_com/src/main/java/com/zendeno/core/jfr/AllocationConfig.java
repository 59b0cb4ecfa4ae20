package com.zendeno.core.jfr;

/**
 * Allocation recording rate: an interval of 0 records every allocation, any other value n
 * samples every n-th allocated object.
 */
public class AllocationConfig {

    private final int samplingInterval;

    public AllocationConfig(int samplingInterval) {
        this.samplingInterval = samplingInterval;
    }

    public int getSamplingInterval() {
        return samplingInterval;
    }
}
