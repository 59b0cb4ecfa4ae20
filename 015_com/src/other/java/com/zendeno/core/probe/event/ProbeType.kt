/*
 * Lists the available probes with their display names, description, icon and the provider class
 * that builds their metadata. On every call, createMetaData creates that provider through its
 * no-argument constructor. It then casts the provider's metadata to FrontendProbeMetaData and adds
 * the icon and description.
 */
package com.zendeno.core.probe.event

import com.zendeno.agent.probe.FrontendProbeMetaData
import com.zendeno.agent.probe.ProbeMetaProvider

enum class ProbeType(
  val probeName: String,
  val payloadsName: String,
  val description: String,
  val iconName: String,
  private val metaProviderClass: Class<out ProbeMetaProvider>
) {
  SOCKET("Socket", "Sockets", "I/O operations for sockets", "probe_socket", SocketProbeMetaProvider::class.java),
  FILE("File", "Files", "File I/O operations", "probe_file", FileProbeMetaProvider::class.java),
  CLASS("Class", "Classes", "Class load and unload operations", "probe_classes", ClassProbeMetaProvider::class.java),
  EXCEPTION("Exception", "Exceptions", "Created exceptions", "probe_exception", ExceptionProbeMetaProvider::class.java);

  /**
   * One-based position: SOCKET is 1 and EXCEPTION is 4.
   */
  val index get() = ordinal + 1

  fun createMetaData(): FrontendProbeMetaData {
    // add the frontend properties to the meta data of the provider
    val metaProvider: ProbeMetaProvider = metaProviderClass.getConstructor().newInstance()
    val frontendProbeMetaData: FrontendProbeMetaData = metaProvider.metaData as FrontendProbeMetaData
    frontendProbeMetaData.also {
      it.iconName(iconName)
      it.description(description)
    }

    // make sure the column order is set
    if (frontendProbeMetaData.eventMetaData.getColumnOrder() == null) {
      frontendProbeMetaData.eventMetaData.setColumnOrder(IntArray(0))
    }
    return frontendProbeMetaData
  }
}
