/*
 * Builds the exception probe's metadata: untimed, uncapped payload events hidden from summary,
 * with exception and error type names and one string message field. A telemetry group holds two
 * count telemetries: index 0 counts exceptions and index 1 counts errors. getMetaData builds a
 * fresh config on each call and casts it to ProbeMetaData.
 */
package com.zendeno.core.jfr.probes

import com.zendeno.agent.probe.ProbeConfig
import com.zendeno.agent.probe.meta.EventKind
import com.zendeno.agent.probe.structures.EventField
import com.zendeno.api.agent.probe.DataType
import com.zendeno.api.agent.probe.ProbeMetaData
import com.zendeno.core.CoreMessages

class ExceptionProbe: BaseMetaProvider() {
    private val eventType: ProbeType = ProbeType.EXCEPTION
    override fun getProbeType(): ProbeType {
        return eventType
    }

    override fun createMetaData(): ProbeConfig {
        val config = super.createMetaData()
        config.payload(true).events(true).telemetry(true)
        config.uncappedEvents(true)
        config.untimed(true)
        config.setHiddenFromSummary(true)
        config.customTypeNames(CoreMessages.getString("jfr.exceptions.exception"), CoreMessages.getString("jfr.exceptions.error"))
        config.eventMetaData.setEventType(EventKind.PAYLOAD)
        config.eventMetaData.fields.add(EventField(CoreMessages.getString("jfr.exceptions.message"), DataType.STRING, false, true))
        // These indices follow the order of the type names above: exception at 0, error at 1.
        val errorIds = intArrayOf(1)
        val exceptionIds = intArrayOf(0)
        config.startTelemetryGroup(CoreMessages.getString("jfr.exceptions.exception.count"), true, false)
        config.addCountTelemetry(CoreMessages.getString("jfr.exceptions.exceptions"), exceptionIds, "ex", false)
        config.addCountTelemetry(CoreMessages.getString("jfr.exceptions.errors"), errorIds, "er", false)
        return config
    }

    override fun getMetaData(): ProbeMetaData {
        return createMetaData() as ProbeMetaData
    }
}
