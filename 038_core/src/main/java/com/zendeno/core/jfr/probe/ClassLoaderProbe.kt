/*
 * Builds the frontend metadata for the class loader probe. Events carry a payload, a control
 * object and one string column for the initiating loader. Loads and unloads each get a count
 * telemetry and a sum group. Call tree, hotspot and timeline views are turned off. Each
 * createProbe or getMetaData call builds a new object from JfrProbe.
 */
package com.zendeno.core.jfr.probe

import com.zendeno.agent.probe.FrontendProbeMetaData as ProbeMetaData2
import com.zendeno.agent.probe.event.EventType
import com.zendeno.agent.probe.structures.AdditionalDataDescriptor
import com.zendeno.agent.probe.structures.ProbeDataType
import com.zendeno.agent.probe.structures.ProbeMetaData

class ClassLoaderProbe() : JfrProbe() {
    override fun getType(): ProbeType = ProbeType.CLASS

    override fun createProbe(): ProbeMetaData2 {
        return super.createProbe().apply {
            payload( true )
             .events( true )
             .telemetry( true )
            .controlObjectView(true)
            payloadHotspots(false)
            uncappedEvents(true)
            callTreeView( false )
            hotspotsView( false )
            timelineView( false )
            persistentControlObjects( true )
            setControlObjectsName("Class Loaders")
            setControlObjectName("Class Loader")
            jfrSource( true )
            // Names take positions in order: Load is 0 and Unload is 1, the indexes the arrays
            // below select. Define is added as 2 only when isClassDefineEnabled(), so with the
            // property set to false there are just two names.
            customTypeNames( *(arrayOf("Load", "Unload") + (if ( isClassDefineEnabled() ) arrayOf("Define") else emptyArray())) )

            getEventMetaData().setMode(EventType.FLEXIBLE)
            getEventMetaData().getDescriptors().add( AdditionalDataDescriptor("Different Initiating Loader", ProbeDataType.STRING, false, true, "") )

            val loads = intArrayOf( 0 )
            val unloads = intArrayOf( 1 )

            addCountTelemetry("Class Loads", loads, "cl", false)
            addCountTelemetry("Class Unloads", unloads, "cu", false)

                addSumGroup("Load", loads)
                addSumGroup("Unload", unloads)

            displayOptions(true, false)
        }
    }

    override fun getMetaData(): ProbeMetaData {
        return createProbe()
    }
}
