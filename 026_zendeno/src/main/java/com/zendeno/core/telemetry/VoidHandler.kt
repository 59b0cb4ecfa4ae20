/*
 * Handler base whose buildResult returns null unless a subclass overrides it.
 */
package com.zendeno.core.telemetry

abstract class VoidHandler : TelemetryHandler<Any?>() {
    fun emptyResult(): Void? {
        return null
    }

    override fun buildResult(): Any? = emptyResult()
}
