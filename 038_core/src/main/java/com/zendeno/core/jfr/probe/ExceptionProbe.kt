/*
 * Describes the exception probe to the frontend: untimed, uncapped events from the JFR source,
 * split into Exception and Error types with one string Message column. A telemetry group counts
 * each type separately.
 */
package com.zendeno.core.jfr.probe

import com.zendeno.agent.probe.FrontendProbeMetaData as ProbeMetaData2
import com.zendeno.agent.probe.event.EventType
import com.zendeno.agent.probe.structures.AdditionalDataDescriptor
import com.zendeno.agent.probe.structures.ProbeDataType

class ExceptionProbe : JfrProbe() {
    private val probeType = ProbeType.EXCEPTION

    override fun getType(): ProbeType {
        return probeType
    }

    override fun createProbe(): ProbeMetaData2 {
        return super.createProbe().apply {
            payload( true )
                .events( true )
                .telemetry( true )
            uncappedEvents(true)
            untimed(true)
            jfrSource( true )
            // The arrays below pick 0 for exceptions and 1 for errors, matching the order of these
            // names.
            customTypeNames( "Exception", "Error" )

            eventMetaData.setMode(EventType.FLEXIBLE)
            eventMetaData.getDescriptors().add( AdditionalDataDescriptor("Message", ProbeDataType.STRING, false, true, "") )

            val errors = intArrayOf(1)
            val exceptions = intArrayOf(0)

            startTelemetryGroup("Exception Count", true, false)
                addCountTelemetry("Exceptions", exceptions, "ex", false)
                addCountTelemetry("Errors", errors, "er", false)
        }
    }

}
