/*
 * Holds one non-heap sample: a time plus committed and used values for the class and non-class
 * parts.
 */
package com.zendeno.core.recording

data class NonHeapTelemetryEntry(
    val time: Int,
    val metaClassCommitted: Int,
    val metaClassUsed: Int,
    val metaNonClassCommitted: Int,
    val metaNonClassUsed: Int,
)
