package com.zendeno.core.jfr.probe

/**
 * Meta data provider for the socket probe.
 */
internal class SocketProbe : IoProbeBase() {
  /**
   * Ties this provider to SOCKET, while ProbeType.SOCKET in turn names this class as its provider.
   */
  override fun getType(): ProbeType {
    return ProbeType.SOCKET
  }
}
