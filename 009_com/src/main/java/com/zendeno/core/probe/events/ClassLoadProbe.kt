/*
 * Builds the class probe's metadata from the base definition. It turns on payload, events,
 * telemetry and the control object view, and marks the probe untimed, unsampled and count-only. It
 * then wires two count telemetries and two sum groups to the load and unload type slots. The
 * metaData getter rebuilds the definition on every access, so each caller gets a new object.
 */
package com.zendeno.core.probe.events

import com.zendeno.agent.probe.ProbeDefinition
import com.zendeno.agent.probe.meta.EventMode
import com.zendeno.agent.probe.structures.FieldDefinition
import com.zendeno.api.agent.probe.DataType
import com.zendeno.api.agent.probe.ProbeMetaData
import com.zendeno.core.CoreMessages

internal class ClassLoadProbe : BaseProbe() {

    override val probeType: ProbeType
        get() = ProbeType.CLASS

    override fun buildDefinition(): ProbeDefinition =
        super.buildDefinition().apply {
            payload(true).events(true).telemetry(true).controlObjectView(true)
            payloadHotspots(false)
            uncappedEvents(true)
            isTimed = false
            isSampled = false
            isVerbose = false
            isCountOnly = true
            loadersEvent = CoreMessages.getString("jfr.class.loaders")
            loaderEvent = CoreMessages.getString("jfr.class.loader")
            isDefault = true
            // Type names are positional: load is index 0 and unload is index 1, and a third name
            // is appended only when ProbeOptions.isEnabled.
            customTypeNames(
                CoreMessages.getString("jfr.classes.load"),
                CoreMessages.getString("jfr.classes.unload"),
                *(if (ProbeOptions.isEnabled) arrayOf("Define") else arrayOf())
            )
            eventMetaData.mode = EventMode.FLEXIBLE
            eventMetaData.fields.add(
                FieldDefinition(
                    CoreMessages.getString("jfr.classes.different.initiating.loader"),
                    DataType.STRING, false, true, ""
                )
            )
            // one selects type 0 (loads) and two selects type 1 (unloads), matching the
            // customTypeNames order above.
            val one = intArrayOf(0)
            val two = intArrayOf(1)
            addCountTelemetry(CoreMessages.getString("jfr.classes.class.loads"), one, "cl", false)
            addCountTelemetry(CoreMessages.getString("jfr.classes.class.unloads"), two, "cu", false)
            addSumGroup(CoreMessages.getString("jfr.classes.load"), one)
            addSumGroup(CoreMessages.getString("jfr.classes.unload"), two)
            supportedFlags = booleanArrayOf(true, false)
        }

    override val metaData: ProbeMetaData
        get() = buildDefinition()
}
