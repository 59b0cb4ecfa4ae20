package com.zendeno.core.base

import com.zendeno.core.analysis.HeapDumpOptions2
import java.util.EnumSet

/**
 * Holds a depth value, the enabled [EventType]s and a [HeapDumpOptions2].
 *
 * @param depth the depth value (31 in the shorter constructors)
 * @param options the [HeapDumpOptions2]; a new one is used when null
 * @param events event types (all events in the shorter constructors)
 */
class TraceOptions(
    val depth: Int,
    options: HeapDumpOptions2?,
    val events: EnumSet<EventType>,
) {
    /** Protocol-level trace options (never null). */
    val options: HeapDumpOptions2 = options ?: HeapDumpOptions2()

    /**
     * Without an event set every event type is enabled.
     */
    constructor(depth: Int, options: HeapDumpOptions2?) : this(depth, options, EventType.all())

    /**
     * 31 is the depth used whenever none is given.
     */
    constructor(options: HeapDumpOptions2?) : this(31, options, EventType.all())

    constructor(options: HeapDumpOptions2?, events: EnumSet<EventType>) : this(31, options, events)

    /**
     * Default options: depth 31, a fresh HeapDumpOptions2 and all event types.
     */
    constructor() : this(31, null, EventType.all())
}
