/*
 * Builds the class probe's metadata on top of the base config. The events are payload events with
 * one string field. They are grouped with loader labels, hidden from summary, and not sampled,
 * interned or aggregated. The type names are load and unload, plus a literal "Define" when the
 * define property allows it. Two count telemetries and two sum groups read count index 0 for loads
 * and index 1 for unloads. getMetaData rebuilds the config on every call and casts it to
 * ProbeMetaData.
 */
package com.zendeno.core.jfr.probes

import com.zendeno.agent.probe.ProbeConfig
import com.zendeno.agent.probe.meta.EventKind
import com.zendeno.agent.probe.structures.EventField
import com.zendeno.api.agent.probe.DataType
import com.zendeno.api.agent.probe.ProbeMetaData
import com.zendeno.core.CoreMessages

class ClassProbe : BaseMetaProvider() {
    override fun getProbeType() = ProbeType.CLASS
    override fun createMetaData(): ProbeConfig {
        val config = super.createMetaData()
        config.payload(true)
            .events(true)
            .telemetry(true)
            .controlObjectView(true)
        config.payloadHotspots(false)
        config.uncappedEvents(true)
        config.setSampled(false)
        config.setInterned(false)
        config.setAggregated(false)
        config.setGrouped(true)
        config.setLoadersLabel(CoreMessages.getString("jfr.class.loaders"))
        config.setLoaderLabel(CoreMessages.getString("jfr.class.loader"))
        config.setHiddenFromSummary(true)

        // "Define" is appended last, so the array holds two names when the flag is off and three
        // when it is on.
        val names = arrayOf(
            CoreMessages.getString("jfr.classes.load"),
            CoreMessages.getString("jfr.classes.unload")
        ) + if (isDefineEnabled()) arrayOf("Define") else arrayOf<String>()
        config.customTypeNames(*names)

        config.eventMetaData.setEventType(EventKind.PAYLOAD)
        config.eventMetaData.fields.add(
            EventField(
                CoreMessages.getString("jfr.classes.different.initiating.loader"),
                DataType.STRING,
                false,
                true
            )
        )
        // Indices into the per-type counts filled by ClassTelemetry
        val loadIds = intArrayOf(0)
        val unloadIds = intArrayOf(1)
        // Loads and unloads each feed one count telemetry, keyed cl and cu. The sum groups below
        // reuse the same index arrays.
        config.addCountTelemetry(CoreMessages.getString("jfr.classes.class.loads"), loadIds, "cl", false)
        config.addCountTelemetry(CoreMessages.getString("jfr.classes.class.unloads"), unloadIds, "cu", false)
        config.addSumGroup(CoreMessages.getString("jfr.classes.load"), loadIds)
        config.addSumGroup(CoreMessages.getString("jfr.classes.unload"), unloadIds)
        config.setFlags(booleanArrayOf(true, false))
        return config
    }

    override fun getMetaData(): ProbeMetaData = createMetaData() as ProbeMetaData
}
