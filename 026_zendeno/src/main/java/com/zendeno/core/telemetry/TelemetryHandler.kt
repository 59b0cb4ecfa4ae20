/*
 * Handlers give an optional per-event callback for named fields, then build a typed result.
 */
package com.zendeno.core.telemetry

import org.openjdk.jmc.flightrecorder.parser.ValueField

abstract class TelemetryHandler<T> {
    abstract fun buildResult(): T
    abstract fun createCallback(name: String, fields: List<ValueField>): ((Array<out Any>) -> Unit)?
    open fun reset() {}
}
