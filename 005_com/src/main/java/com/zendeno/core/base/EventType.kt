package com.zendeno.core.base

import java.util.EnumSet
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/**
 * Event types with a display name, a probe flag and whether the frontend requires them.
 */
enum class EventType(
    val verbose: String,
    val probe: Boolean = false,
    val requiredForFrontend: Boolean = false,
) {
    /**
     * Constructor arguments are display name, probe flag and whether the frontend requires the
     * event.
     */
    EVENT_BROWSER("Event browser", false, false),
    TELEMETRY("Telemetry events", false, true),
    CPU("CPU events", false, true),
    ALLOCATION("Allocation events", false, true),
    MONITORS("Monitor events", false, false),
    CLASS_PROBE("Class load and unload events", true, false),
    EXCEPTIONS_PROBE("Exceptions", true, false),
    SOCKET_PROBE("Socket events", true, false),
    FILE_PROBE("File events", true, false),
    /**
     * GC events are not marked as a probe, so they are missing from probeEvents.
     */
    GC_PROBE("GC events", false, false);

    /**
     * The display name is what appears wherever an event type is printed.
     */
    override fun toString(): String = verbose

    /** Returns a [EnumSet] containing this single event type. */
    fun toSet(): EnumSet<EventType> = EnumSet.of(this)

    /**
     * Both sets are built once from entries; being mutable EnumSets, changes by a caller are seen
     * by every user.
     */
    companion object {
        /** Events that are not required for the frontend (i.e. all events minus [TELEMETRY], [CPU], [ALLOCATION]). */
        @JvmField
        val nonFrontendEvents: EnumSet<EventType> = EnumSet.copyOf(
            entries.filter { !it.requiredForFrontend },
        )

        /** Events that are probes. */
        @JvmField
        val probeEvents: EnumSet<EventType> = EnumSet.copyOf(entries.filter { it.probe })

        /** Returns an empty [EnumSet] of event types. */
        @JvmStatic
        fun none(): EnumSet<EventType> = EnumSet.noneOf(EventType::class.java)

        /** Returns an [EnumSet] containing all event types. */
        @JvmStatic
        fun all(): EnumSet<EventType> = EnumSet.allOf(EventType::class.java)
    }
}
