package com.zendeno.agent.probe.types

import com.zendeno.core.jfr.probe.EventCounter

/**
 * The event kinds of the I/O probes: read (kind 10, custom type 0) and write (kind 11, custom type 1).
 */
object IoEventTypes {
    @JvmField
    val TYPES = intArrayOf(EventCounter.PRIMARY_EVENT_ID, EventCounter.SECONDARY_EVENT_ID)
}
