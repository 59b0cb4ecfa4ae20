/*
 * Builds the exception probe's metadata: payload, events and telemetry on, untimed, with uncapped
 * events. It sets two type names for exceptions and errors, one extra string field for the
 * message, and a telemetry group with one count per type. The metaData getter rebuilds the
 * definition on every access.
 */
package com.zendeno.core.probe.events

import com.zendeno.agent.probe.ProbeDefinition
import com.zendeno.agent.probe.meta.EventMode
import com.zendeno.agent.probe.structures.FieldDefinition
import com.zendeno.api.agent.probe.DataType
import com.zendeno.api.agent.probe.ProbeMetaData
import com.zendeno.core.CoreMessages

internal class ExceptionProbe : BaseProbe() {

    override val probeType: ProbeType = ProbeType.EXCEPTION

    override fun buildDefinition(): ProbeDefinition =
        super.buildDefinition().apply {
            payload(true).events(true).telemetry(true)
            uncappedEvents(true)
            untimed(true)
            isDefault = true
            customTypeNames(CoreMessages.getString("jfr.exceptions.exception"), CoreMessages.getString("jfr.exceptions.error"))
            eventMetaData.mode = EventMode.FLEXIBLE
            eventMetaData.fields.add(
                FieldDefinition(
                    CoreMessages.getString("jfr.exceptions.message"),
                    DataType.STRING, false, true, ""
                )
            )
            // one selects type 0 and two selects type 1, matching the customTypeNames order, so
            // exceptions count under ex and errors under er.
            val two = intArrayOf(1)
            val one = intArrayOf(0)
            startTelemetryGroup(CoreMessages.getString("jfr.exceptions.exception.count"), true, false)
            addCountTelemetry(CoreMessages.getString("jfr.exceptions.exceptions"), one, "ex", false)
            addCountTelemetry(CoreMessages.getString("jfr.exceptions.errors"), two, "er", false)
        }

    override val metaData: ProbeMetaData
        get() = buildDefinition()
}
