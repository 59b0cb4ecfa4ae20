package com.zendeno.core.jfr2

/**
 * A single entry of heap telemetry data (total and free memory) at a specific time.
 */
data class HeapTelemetryEntry(val time: Int, val total: Int, val free: Int)
