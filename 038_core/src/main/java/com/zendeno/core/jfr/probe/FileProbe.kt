/*
 * File I/O probe that inherits its metadata from IoProbeBase and only names the FILE type.
 */
package com.zendeno.core.jfr.probe

internal class FileProbe : IoProbeBase() {
    override fun getType(): ProbeType {
        return ProbeType.FILE
    }
}
