/*
 * Builds the probe configuration for class events. It turns on payloads, events, telemetry, stack
 * traces and a control-object view, and names the event types load, unload and optionally Define.
 * It also adds a string field for a different initiating loader, plus count telemetry and sum
 * groups for loads and unloads. getMetaData builds a fresh configuration on each call.
 */
package com.zendeno.core.jfr.probe

import com.zendeno.agent.probe.ProbeConfig
import com.zendeno.agent.probe.event.EventMetric
import com.zendeno.agent.probe.structures.AdditionalDataDescriptor
import com.zendeno.agent.probe.structures.ProbeDataType
import com.zendeno.agent.probe.structures.ProbeMetaData
import com.zendeno.core.CoreMessages

class ClassProbe : ProbeBase() {

    override val eventType: ProbeType
        get() = ProbeType.CLASS

    public override fun createConfig(): ProbeConfig {
        // Starts from the base configuration, which is built from the CLASS type's names and
        // index, and then turns individual options on or off.
        val config = super.createConfig()

        config
            .payload(true)
            .events(true)
            .telemetry(true)
            .controlObjectView(true)

        config.payloadHotspots(false)
        config.uncappedEvents(true)
        config.timeline(false)
        config.threads(false)
        config.durations(false)
        config.stackTraces(true)
        config.controlObjectsName(CoreMessages.getString("jfr.class.loaders"))
        config.controlObjectName(CoreMessages.getString("jfr.class.loader"))

        val names = arrayOf(CoreMessages.getString("jfr.classes.load"), CoreMessages.getString("jfr.classes.unload"))
        // With the define flag on, the type names are load, unload and Define. With it off, they
        // are just load and unload.
        val defineNames: Array<String> = if (ClassEventSupport.isClassDefineEnabled()) {
            arrayOf("Define")
        } else {
            arrayOf()
        }
        val customTypeNames: Array<String> = names + defineNames

        config.customTypeNames(*customTypeNames)
        config.eventMetaData.metric(EventMetric.FLEXIBLE)
        config.eventMetaData.additionalData().add(
            AdditionalDataDescriptor(
                CoreMessages.getString("jfr.classes.different.initiating.loader"),
                "Different Initiating Loader",
                ProbeDataType.STRING,
                false,
                true,
                ""
            )
        )

        // Each single-index group is passed to both a count telemetry and a sum group, so loads
        // and unloads are counted and summed separately.
        val loadGroup = intArrayOf(0)
        val unloadGroup = intArrayOf(1)

        config.addCountTelemetry(CoreMessages.getString("jfr.classes.class.loads"), loadGroup, "cl", false)
        config.addCountTelemetry(CoreMessages.getString("jfr.classes.class.unloads"), unloadGroup, "cu", false)
        config.addSumGroup(CoreMessages.getString("jfr.classes.load"), loadGroup)
        config.addSumGroup(CoreMessages.getString("jfr.classes.unload"), unloadGroup)

        // Defaults are given for two event types, with the first on and the second off.
        config.eventTypeDefaults(booleanArrayOf(true, false))

        return config
    }

    public override fun getMetaData(): ProbeMetaData {
        return createConfig()
    }
}
