/*
 * Holds one CPU sample: an integer time with process and system values.
 */
package com.zendeno.core.jfr

internal data class CpuEntry(val time: Int, val process: Int, val system: Int)
