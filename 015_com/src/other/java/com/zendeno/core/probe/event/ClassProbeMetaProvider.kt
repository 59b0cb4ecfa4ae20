/*
 * Builds class probe metadata on top of the base provider's defaults. Events are shown with a type
 * column and a class loader column, but without timeline, duration or thread columns. Each event
 * carries an extra "Different Initiating Loader" string attribute. getMetaData builds a fresh
 * object on every call.
 */
package com.zendeno.core.probe.event

import com.zendeno.agent.probe.FrontendProbeMetaData
import com.zendeno.agent.probe.columns.ColumnOrders
import com.zendeno.agent.probe.structures.EventAttribute
import com.zendeno.api.agent.probe.DataType
import com.zendeno.api.agent.probe.ProbeMetaData

class ClassProbeMetaProvider : BaseProbeMetaProvider() {
    override fun getProbeType() = ProbeType.CLASS

    override fun buildMetaData(): FrontendProbeMetaData {
        val md = super.buildMetaData()
        md.apply {
            payload(true).events(true).telemetry(true).controlObjectView(true)
            payloadHotspots(false)
            uncappedEvents(true)
            timeline(false)
            durationColumn(false)
            threadColumn(false)
            typeColumn(true)
            controlObjectsName("Class Loaders")
            controlObjectName("Class Loader")
            controlObjectColumn(true)
            // A third type name, Define, is listed only when ClassDefineSupport reports that it is
            // available.
            customTypeNames("Load", "Unload", *if (ClassDefineSupport.isAvailable()) arrayOf("Define") else arrayOf())
            eventMetaData.setColumnOrder(ColumnOrders.CLASS_EVENTS)
            eventMetaData.attributes.add(
                EventAttribute(
                    "Different Initiating Loader",
                    DataType.STRING,
                    false,
                    true
                )
            )
        }

        // Type indexes 0 and 1 follow the order of the names given to customTypeNames, Load then
        // Unload. Each one feeds its own count telemetry and its own sum group.
        val load = intArrayOf(0)
        val unload = intArrayOf(1)

        md.addCountTelemetry("Class Loads", load, "cl", false)
        md.addCountTelemetry("Class Unloads", unload, "cu", false)
        md.addSumGroup("Load", load)
        md.addSumGroup("Unload", unload)
        md.defaultRecording(true, false)

        return md
    }

    override fun getMetaData(): ProbeMetaData = buildMetaData()
}
