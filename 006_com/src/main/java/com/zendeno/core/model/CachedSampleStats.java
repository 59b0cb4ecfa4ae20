/*
 * Copies the time and min/max counts from a SampleStats and adds fields that cache derived
 * statistics, where -1 marks a value not yet computed.
 */
package com.zendeno.core.model;

class CachedSampleStats extends SampleStats {
    long cachedTotal = -1;
    long cachedMean = -1;
    long cachedMedian = -1;
    long cachedStdDev = -1;
    double cachedSpread = -1.0;


    public CachedSampleStats(SampleStats stats) {
        time = stats.time;
        minCount = stats.minCount;
        maxCount = stats.maxCount;
    }

}
