/*
 * Describes the class-loading probe to the agent. buildProbeInfo starts from the base metadata,
 * turns on the payload, event, telemetry and control object views, and marks the data as
 * aggregated and sorted. It names the event types load and unload, plus Define only when class
 * define is enabled. It then ties two count telemetries and two sum groups to slot 0 for loads and
 * slot 1 for unloads. getMetaData builds fresh metadata on every call.
 */
package com.zendeno.core.io

import com.zendeno.agent.probe.ProbeMetaData2
import com.zendeno.agent.probe.event.MetaDataCategory
import com.zendeno.agent.probe.structures.AttributeDescriptor
import com.zendeno.api.agent.probe.DataType
import com.zendeno.api.agent.probe.ProbeMetaData
import com.zendeno.core.CoreMessages

class ClassProbe : BaseProbe() {

    override val type: EventCategory = EventCategory.CLASS

    override fun buildProbeInfo(): ProbeMetaData2 {
        val info = super.buildProbeInfo()
        info.payload(true)
        info.events(true)
        info.telemetry(true)
        info.controlObjectView(true)
        info.payloadHotspots(false)
        info.uncappedEvents(true)
        info.isDetailed = false
        info.isSampled = false
        info.isCounted = false
        info.isAggregated = true
        info.loadersName = CoreMessages.getString("jfr.class.loaders")
        info.loaderName = CoreMessages.getString("jfr.class.loader")
        info.isSorted = true

        // Each one-element array picks the counter slot that a telemetry line and a sum group
        // read, so loads use slot 0 and unloads use slot 1.
        val loadIndex = intArrayOf(0)
        val unloadIndex = intArrayOf(1)

        // Define is appended last, so load and unload keep positions 0 and 1, and the list has
        // three names only when the property enables define.
        val typeNames = arrayOf(
            CoreMessages.getString("jfr.classes.load"),
            CoreMessages.getString("jfr.classes.unload")
        ) + if (ClassDefineSettings.isClassDefineEnabled) arrayOf("Define") else emptyArray()
        info.customTypeNames(*typeNames)
        info.getEventMetaData().setCategory(MetaDataCategory.STANDARD)
        info.getEventMetaData().attributes.add(AttributeDescriptor(CoreMessages.getString("jfr.classes.different.initiating.loader"), DataType.STRING, false, true))
        info.addCountTelemetry(CoreMessages.getString("jfr.classes.class.loads"), loadIndex, "cl", false)
        info.addCountTelemetry(CoreMessages.getString("jfr.classes.class.unloads"), unloadIndex, "cu", false)
        info.addSumGroup(CoreMessages.getString("jfr.classes.load"), loadIndex)
        info.addSumGroup(CoreMessages.getString("jfr.classes.unload"), unloadIndex)
        info.setOptions(true, false)

        return info
    }

    override fun getMetaData(): ProbeMetaData {
        return buildProbeInfo()
    }
}
