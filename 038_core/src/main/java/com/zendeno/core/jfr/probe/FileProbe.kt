package com.zendeno.core.jfr.probe

/**
 * Uses the base probe setup rather than the JFR specific metadata.
 */
class FileProbe : JfrProbe() {
    override fun getType(): ProbeType {
        return ProbeType.FILE
    }
}
