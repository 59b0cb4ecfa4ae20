/*
 * One heap sample: an integer time with total and free amounts.
 */
package com.zendeno.core.jfr

internal data class HeapTelemetryEntry(val time: Int, val total: Int, val free: Int)
