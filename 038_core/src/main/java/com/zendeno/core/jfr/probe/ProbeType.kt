/*
 * Lists the four probe kinds, each with display names, a description, an icon name and a meta data
 * provider class. createMetaData builds the provider by reflection, applies the icon and
 * description, and guarantees that event ids are set. telemetryFunction picks the counting routine
 * per kind.
 */
package com.zendeno.core.jfr.probe

import com.zendeno.agent.probe.FrontendProbeMetaData
import com.zendeno.agent.probe.MetaDataProvider
import com.zendeno.agent.probe.event.ProbeEvent

enum class ProbeType(val probeName: String, val payloadsName: String, val description: String, val iconName: String, private val metaProviderClass: Class<out MetaDataProvider>) {
  SOCKET("Socket", "Sockets", "I/O operations for sockets", "probe_socket", SocketProbe::class.java),
  FILE("File", "Files", "File I/O operations", "probe_file", FileProbe::class.java),
  CLASS("Class", "Classes", "Class load and unload operations", "probe_classes", ClassLoaderProbe::class.java),
  EXCEPTION("Exception", "Exceptions", "Created exceptions", "probe_exception", ExceptionProbe::class.java);

  /**
   * Counts from 1 in declaration order: SOCKET is 1 and EXCEPTION is 4.
   */
  val oneBasedIndex: Int
    get() {
      return ordinal + 1
    }

  /**
   * Adds one event to the telemetry values of its second: the I/O probes count operations and
   * bytes, the class probe loads and unloads; exceptions have no telemetry function.
   */
  val telemetryFunction: ((ProbeEvent, IntArray) -> Unit)?
    get() = when (this) {
      SOCKET, FILE -> EventCounter::countEvent
      CLASS -> ClassEventSupport::countClassEvent
      EXCEPTION -> null
    }

  fun createMetaData(): FrontendProbeMetaData {
    // Needs a public no-argument constructor on the provider class; reflection throws otherwise,
    // and the cast fails if its metaData is not a FrontendProbeMetaData.
    val metaData = metaProviderClass.getConstructor().newInstance().metaData as FrontendProbeMetaData
    metaData.setIconName(iconName)
    metaData.description(description)
    // An empty vararg call replaces missing ids with an empty set, so later readers never see
    // null.
    if (metaData.eventMetaData.getIds() == null)
      metaData.eventMetaData.setIds()
    return metaData
  }
}
