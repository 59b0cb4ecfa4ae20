/*
 * Holds one heap sample: a time plus total and free amounts.
 */
package com.zendeno.core.recording

data class HeapTelemetryEntry(val time: Int, val total: Int, val free: Int)
