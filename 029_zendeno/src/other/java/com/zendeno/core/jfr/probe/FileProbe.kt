/*
 * A probe whose only override sets the event type to FILE.
 */
package com.zendeno.core.jfr.probe

class FileProbe : JfrProbe() {

    override val eventType: ProbeType
        get() = ProbeType.FILE
}
