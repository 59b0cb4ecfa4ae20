/*
 * Handler that offers no callback for any event type and builds a snapshot marked unchanged with
 * no aggregated result.
 */
package com.zendeno.core.telemetry

import org.openjdk.jmc.flightrecorder.parser.ValueField

class NoOpHandler : TelemetryHandler<TelemetryRecorder.Snapshot>() {
    override fun createCallback(name: String, fields: List<ValueField>) = null

    fun createSnapshot(): TelemetryRecorder.Snapshot {
        return TelemetryRecorder.Snapshot(false, null)
    }

    override fun buildResult(): TelemetryRecorder.Snapshot = createSnapshot()
}
