package com.zendeno.core.base

import com.zendeno.core.engine.HeaderCodec
import java.util.EnumSet

/**
 * Holds a depth value, the enabled [EventType]s and a [HeaderCodec].
 *
 * @param depth the depth value (31 in the shorter constructors)
 * @param options the [HeaderCodec]; a new one is used when null
 * @param events event types (all events in the shorter constructors)
 */
class TraceOptions(
    val depth: Int,
    options: HeaderCodec?,
    val events: EnumSet<EventType>,
) {
    /** Protocol-level trace options (never null). */
    val options: HeaderCodec = options ?: HeaderCodec()

    /**
     * Without an event set every event type is enabled.
     */
    constructor(depth: Int, options: HeaderCodec?) : this(depth, options, EventType.all())

    /**
     * 31 is the depth used whenever none is given.
     */
    constructor(options: HeaderCodec?) : this(31, options, EventType.all())

    constructor(options: HeaderCodec?, events: EnumSet<EventType>) : this(31, options, events)

    /**
     * Default options: depth 31, a fresh HeaderCodec and all event types.
     */
    constructor() : this(31, null, EventType.all())
}
