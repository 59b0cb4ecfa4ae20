/*
 * Builds probe metadata for JFR read/write probes. It turns on payloads, events, telemetry and
 * uncapped events, and names two custom event types. It also defines count and throughput
 * telemetry groups and byte-valued payload metrics. Subclasses only supply their event type, and
 * getMetaData builds a new builder on each call.
 */
package com.zendeno.core.jfr.probe

import com.zendeno.agent.probe.ProbeMetaDataBuilder
import com.zendeno.agent.probe.event.EventMetric
import com.zendeno.agent.probe.structures.MetricUnit
import com.zendeno.agent.probe.structures.ProbeMetaData
import com.zendeno.core.Messages

abstract class JfrProbe : ProbeBase() {

    override fun createConfig(): ProbeMetaDataBuilder {
        val metaData = super.createConfig()
        metaData.payload(true).events(true).telemetry(true)
        metaData.uncappedEvents(true)
        val names = arrayOf(Messages.text("jfr.read"), Messages.text("jfr.write"))
        metaData.customTypeNames(*names)
        metaData.eventMetaData.metric = EventMetric.THROUGHPUT
        // Type selectors: 1 selects write events and 0 selects read events, the same order as the
        // two custom type names.
        val writeType = intArrayOf(1)
        val readType = intArrayOf(0)
        metaData.startTelemetryGroup(Messages.text("jfr.io.recorded.count"))
        metaData.addCountTelemetry(Messages.text("jfr.io.write.operations"), writeType, "wo", false)
        metaData.addCountTelemetry(Messages.text("jfr.io.read.operations"), readType, "ro", false)
        // Read and write counts share one group, but each throughput direction gets its own group.
        metaData.startTelemetryGroup(Messages.text("jfr.ui.recorded.write.throughput"), false, true)
        metaData.addThroughputTelemetry(Messages.text("jfr.io.write.throughput"), writeType, "wt", false, true)
        metaData.startTelemetryGroup(Messages.text("jfr.ui.recorded.read.throughput"), false, true)
        metaData.addThroughputTelemetry(Messages.text("jfr.ui.read.throughput"), readType, "rt", false, true)
        metaData.addAdditionalPayloadMetric(Messages.text("jfr.io.write.throughput"), MetricUnit.BYTES, "", intArrayOf(1))
        metaData.addAdditionalPayloadMetric(Messages.text("jfr.ui.read.throughput"), MetricUnit.BYTES, "", intArrayOf(0))
        return metaData
    }

    override fun getMetaData(): ProbeMetaData = createConfig()

}
