package com.zendeno.core.jfr2

/**
 * A single entry of telemetry data pertaining to the committed and used metaspace memory at a specific time.
 */
data class NonHeapTelemetryEntry(
    val time: Int,
    val metaClassCommitted: Int,
    val metaClassUsed: Int,
    val metaNonClassCommitted: Int,
    val metaNonClassUsed: Int
)
