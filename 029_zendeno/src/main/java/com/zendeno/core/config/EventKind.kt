/*
 * Lists the kinds of recorded events, each with a display label and flags saying whether it is a
 * probe and whether the frontend needs it. The companion derives fixed sets from these flags and
 * gives empty and full sets.
 */
package com.zendeno.core.config

import java.util.EnumSet

enum class EventKind(val label: String, val isProbe: Boolean = false, val isRequiredForFrontend: Boolean = false) {

  EVENT_BROWSER("Event browser"),

  TELEMETRY("Telemetry events", isRequiredForFrontend = true),

  CPU("CPU events", isRequiredForFrontend = true),

  ALLOCATION("Allocation events", isRequiredForFrontend = true),

  CLASS_PROBE("Class load and unload events", isProbe = true),

  EXCEPTIONS_PROBE("Exceptions", isProbe = true),

  SOCKET_PROBE("Socket events", isProbe = true),

  FILE_PROBE("File events", isProbe = true),

  GC_PROBE("GC events");

  fun toEnumSet(): EnumSet<EventKind> = EnumSet.of(this)

  override fun toString(): String = label

  companion object {
    /**
     * Holds EVENT_BROWSER, the four probes and GC_PROBE, since only telemetry, CPU and allocation
     * are required.
     */
    @JvmField
    val optionalEvents: EnumSet<EventKind> = EnumSet.copyOf(EventKind.entries.filter { !it.isRequiredForFrontend })

    /**
     * GC_PROBE is not flagged as a probe, so this set has four members.
     */
    @JvmField
    val probeEvents: EnumSet<EventKind> = EnumSet.copyOf(EventKind.entries.filter { it.isProbe })

    @JvmStatic
    fun noneSet(): EnumSet<EventKind> = EnumSet.noneOf(EventKind::class.java)

    @JvmStatic
    fun allSet(): EnumSet<EventKind> = EnumSet.allOf(EventKind::class.java)
  }
}
