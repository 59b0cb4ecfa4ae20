/*
 * Describes the exception probe. Starting from the base metadata, it turns on the payload, event
 * and telemetry views, marks events untimed, uncapped and sorted, and names two types: exception
 * first, then error. It adds one string attribute for the message. A single telemetry group holds
 * two count lines, exceptions reading slot 0 and errors reading slot 1. getMetaData builds fresh
 * metadata on every call.
 */
package com.zendeno.core.io

import com.zendeno.agent.probe.ProbeMetaData2
import com.zendeno.agent.probe.event.MetaDataCategory
import com.zendeno.agent.probe.structures.AttributeDescriptor
import com.zendeno.api.agent.probe.DataType
import com.zendeno.api.agent.probe.ProbeMetaData
import com.zendeno.core.CoreMessages

class ExceptionProbe : BaseProbe() {

    override val type: EventCategory = EventCategory.EXCEPTION

    override fun buildProbeInfo(): ProbeMetaData2 {
        val info = super.buildProbeInfo()
        info.payload(true)
        info.events(true)
        info.telemetry(true)
        info.uncappedEvents(true)
        info.untimed(true)
        info.isSorted = true
        info.customTypeNames(
            CoreMessages.getString("jfr.exceptions.exception"),
            CoreMessages.getString("jfr.exceptions.error")
        )
        info.getEventMetaData().setCategory(MetaDataCategory.STANDARD)
        info.getEventMetaData().attributes.add(
            AttributeDescriptor(
                CoreMessages.getString("jfr.exceptions.message"),
                DataType.STRING, false, true
            )
        )

        // Slot 0 is exceptions and slot 1 is errors, the same order as the custom type names
        // above.
        val errorIndex = intArrayOf(1)
        val exceptionIndex = intArrayOf(0)

        info.startTelemetryGroup(CoreMessages.getString("jfr.exceptions.exception.count"), true)
        info.addCountTelemetry(CoreMessages.getString("jfr.exceptions.exceptions"), exceptionIndex, "ex", false)
        info.addCountTelemetry(CoreMessages.getString("jfr.exceptions.errors"), errorIndex, "er", false)

        return info
    }

    override fun getMetaData(): ProbeMetaData {
        return buildProbeInfo()
    }
}
