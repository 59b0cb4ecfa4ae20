/*
 * An I/O probe metadata provider whose only change is reporting the file probe type.
 */
package com.zendeno.core.jfr.probes

class FileProbe : IoMetaProvider() {
    override fun getProbeType(): ProbeType {
        return ProbeType.FILE
    }
}
