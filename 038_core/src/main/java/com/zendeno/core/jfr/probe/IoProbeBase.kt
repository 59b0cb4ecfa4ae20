/*
 * Builds the meta data shared by the I/O probes. It turns on payloads, events, telemetry and
 * uncapped events, and names the two event types Read and Write. It adds two telemetry groups,
 * counts and throughput. Each group has a write entry bound to index 1 and a read entry bound to
 * index 0, the same positions those names take in customTypeNames.
 */
package com.zendeno.core.jfr.probe

import com.zendeno.agent.probe.FrontendProbeMetaData
import com.zendeno.agent.probe.types.IoEventTypes
import com.zendeno.agent.probe.structures.ProbeMetaData

/**
 * Base class for probes that record I/O operations.
 */
internal abstract class IoProbeBase : JfrProbe() {
  override fun createProbe(): FrontendProbeMetaData {
    val meta = super.createProbe()
    meta.payload(true)
      .events(true)
      .telemetry(true)
    meta.uncappedEvents(true)
    meta.customTypeNames("Read", "Write")
    meta.eventMetaData.setIds(*IoEventTypes.TYPES)
    val magn1 = intArrayOf(1)
    val magn2 = intArrayOf(0)

    meta.startTelemetryGroup("Recorded Count")
    meta.addCountTelemetry("Write Operations", magn1, "wo", false)
    meta.addCountTelemetry("Read Operations", magn2, "ro", false)
    meta.startTelemetryGroup("Recorded Throughput")
    meta.addThroughputTelemetry("Write Throughput", magn1, "wt", false, false)
    meta.addThroughputTelemetry("Read Throughput", magn2, "rt", false, false)
    return meta
  }


  /**
   * Builds a fresh meta data object on each call and casts it, so the cast throws if createProbe
   * returns something that is not a ProbeMetaData.
   */
  override fun getMetaData(): ProbeMetaData {
    return createProbe() as ProbeMetaData
  }
}
