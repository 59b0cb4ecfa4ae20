/*
 * Builds the probe configuration for exception events. The events are untimed and uncapped and
 * come in two types, exception and error. Each one carries an optional message string, and a
 * telemetry group counts exceptions and errors separately.
 */
package com.zendeno.core.jfr.probe

import com.zendeno.agent.probe.ProbeConfig
import com.zendeno.agent.probe.event.EventMetric
import com.zendeno.agent.probe.structures.AdditionalDataDescriptor
import com.zendeno.agent.probe.structures.ProbeDataType
import com.zendeno.agent.probe.structures.ProbeMetaData
import com.zendeno.core.CoreMessages

class ExceptionProbe : ProbeBase() {

    override val eventType = ProbeType.EXCEPTION

    public override fun createConfig(): ProbeConfig {
        val config = super.createConfig()

        config
            .payload(true)
            .events(true)
            .telemetry(true)

        config.uncappedEvents(true)
        config.untimed(true)

        val customTypeNames = arrayOf(CoreMessages.getString("jfr.exceptions.exception"), CoreMessages.getString("jfr.exceptions.error"))
        config.customTypeNames(*customTypeNames)
        config.eventMetaData.metric(EventMetric.FLEXIBLE)
        config.eventMetaData.additionalData().add(
            AdditionalDataDescriptor(
                CoreMessages.getString("jfr.exceptions.message"),
                "Message",
                ProbeDataType.STRING,
                false,
                true,
                ""
            )
        )

        // Errors use index 1 and exceptions use index 0, which matches their positions in the
        // custom type names array.
        val errorGroup = intArrayOf(1)
        val exceptionGroup = intArrayOf(0)

        // Called before the two count telemetries, which come after it in the configuration.
        config.startTelemetryGroup(CoreMessages.getString("jfr.exceptions.exception.count"), true, false)
        config.addCountTelemetry(CoreMessages.getString("jfr.exceptions.exceptions"), exceptionGroup, "ex", false)
        config.addCountTelemetry(CoreMessages.getString("jfr.exceptions.errors"), errorGroup, "er", false)

        return config
    }

    /**
     * Returns a newly built configuration on every call, as the base class does.
     */
    public override fun getMetaData(): ProbeMetaData {
        return createConfig()
    }
}
