/*
 * Binds the JFR read/write probe configuration to the socket probe type.
 */
package com.zendeno.core.jfr.probe

class SocketProbe : JfrProbe() {

	override fun getEventType() = ProbeType.SOCKET

}
