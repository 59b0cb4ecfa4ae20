/*
 * Configures the metadata shared by I/O probes. Payloads, events and telemetry are enabled, events
 * are uncapped, and each event is shown with its type, which takes one of two custom names. Four
 * telemetries follow in three groups: write and read operation counts first, then write
 * throughput, then read throughput. getMetaData builds a new config on every call instead of
 * caching one.
 */
package com.zendeno.core.jfr.probes

import com.zendeno.agent.probe.ProbeConfig
import com.zendeno.agent.probe.event.EventDisplayType
import com.zendeno.api.agent.probe.ProbeMetaData
import com.zendeno.core.CoreMessages

abstract class IoMetaProvider : BaseMetaProvider() {
    override fun createMetaData(): ProbeConfig {
        val config = super.createMetaData()
        config.payload(true)
            .events(true)
            .telemetry(true)
        config.uncappedEvents(true)
        val types = arrayOf(CoreMessages.getString("jfr.read"), CoreMessages.getString("jfr.write"))
        config.customTypeNames(types)
        config.eventMetaData.setDisplayType(EventDisplayType.WITH_TYPE)
        // Index 1 selects the second custom type name and index 0 the first, so these arrays tie
        // each telemetry to one event type.
        val eventTypeIndices = intArrayOf(1)
        val readTypeIndices = intArrayOf(0)
        config.startTelemetryGroup(CoreMessages.getString("jfr.io.recorded.count"))
        config.addCountTelemetry(CoreMessages.getString("jfr.io.write.operations"), eventTypeIndices, "wo", false)
        config.addCountTelemetry(CoreMessages.getString("jfr.io.read.operations"), readTypeIndices, "ro", false)
        config.startTelemetryGroup(CoreMessages.getString("jfr.ui.recorded.write.throughput"), false, true)
        config.addThroughputTelemetry(CoreMessages.getString("jfr.io.write.throughput"), eventTypeIndices, "wt", false, true)
        config.startTelemetryGroup(CoreMessages.getString("jfr.ui.recorded.read.throughput"), false, true)
        config.addThroughputTelemetry(CoreMessages.getString("jfr.ui.read.throughput"), readTypeIndices, "rt", false, true)
        return config
    }

    override fun getMetaData(): ProbeMetaData {
        return createMetaData()
    }
}
