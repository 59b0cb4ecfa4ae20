/*
 * Holds one heap sample: its time index, total size and free size.
 */
package com.zendeno.core.jfr

data class HeapTelemetryEntry(
    val time: Int, val total: Int, val free: Int
)
