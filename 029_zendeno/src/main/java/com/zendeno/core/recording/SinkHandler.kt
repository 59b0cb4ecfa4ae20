/*
 * Handlers that build per-event-type callbacks for the filtering sinks, give back a value, and get
 * one finish notice.
 */
package com.zendeno.core.recording

import org.openjdk.jmc.flightrecorder.parser.ValueField

abstract class SinkHandler<T> {
    abstract fun createCallback(eventType: String, structure: List<ValueField>): ((Array<Any?>) -> Unit)?
    abstract fun resolveValue(): T
    open fun onFinish() {}
}
