/*
 * Aggregates text events for the exception probe. Instead of computing its histograms, it hands
 * back the fixed pair it was given.
 */
package com.zendeno.core.jfr.probes

import com.zendeno.agent.util.telemetry.histogram.HistogramBuckets
import com.zendeno.core.jfr.RequestDispatcher

class ExceptionTelemetry(
    requestDispatcher: RequestDispatcher,
    events: List<TextEvent>,
    private var valuePair: Pair<HistogramBuckets, HistogramBuckets>
) : EventAggregator<TextEvent>(requestDispatcher, events, ProbeType.EXCEPTION) {
    override fun fillTelemetry(buckets: HistogramBuckets, rs: Array<HistogramBuckets?>) {
        rs[0] = valuePair.first
        rs[1] = valuePair.second
        val c: Int = valuePair.second.bucketCount()
        // Records one value per bucket of the second histogram. For example, with 3 buckets it
        // records 0, 100 and 200.
        for (i in 0 until c) {
            buckets.record(i * 100)
        }
    }
}
