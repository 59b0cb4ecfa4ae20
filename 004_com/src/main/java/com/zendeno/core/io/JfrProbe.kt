/*
 * Extends the base metadata with payload, event and telemetry flags, two custom type names, the IO
 * event preset, and two telemetry groups that cover write and read counts and throughput.
 */
package com.zendeno.core.io

import com.zendeno.agent.probe.ProbeMetaDataImpl
import com.zendeno.agent.probe.metadata.EventMetaDataPreset
import com.zendeno.api.agent.probe.ProbeMetaData
import com.zendeno.core.CoreMessages

public abstract class JfrProbe : BaseProbe() {
    public override val metaData: ProbeMetaData
        get() = buildProbeInfo()

    override fun buildProbeInfo(): ProbeMetaDataImpl {
        // The super call supplies the name, id and description, and the remaining settings are
        // added to that same object.
        val info = super.buildProbeInfo()
        info.payload(true).events(true).telemetry(true)
        info.uncappedEvents(true)
        info.customTypeNames(
            CoreMessages.getString("jfr.read"),
            CoreMessages.getString("jfr.write")
        )
        info.getEventMetaData().register(EventMetaDataPreset.IO)
        // Each of these arrays is passed to both a count telemetry and a throughput telemetry, so
        // the two groups share the same index arrays.
        val writeCounts = intArrayOf(1)
        val readCounts = intArrayOf(0)
        info.startTelemetryGroup(CoreMessages.getString("jfr.io.recorded.count"))
        info.addCountTelemetry(CoreMessages.getString("jfr.io.write.operations"), writeCounts, "wo", false)
        info.addCountTelemetry(CoreMessages.getString("jfr.io.read.operations"), readCounts, "ro", false)
        info.startTelemetryGroup(CoreMessages.getString("jfr.ui.recorded.throughput"))
        info.addThroughputTelemetry(CoreMessages.getString("jfr.io.write.throughput"), writeCounts, "wt", false)
        info.addThroughputTelemetry(CoreMessages.getString("jfr.ui.read.throughput"), readCounts, "rt", false)
        return info
    }
}
