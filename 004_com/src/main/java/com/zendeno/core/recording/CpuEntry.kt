/*
 * Holds one CPU sample: a time plus process and system values.
 */
package com.zendeno.core.recording

data class CpuEntry(val time: Int, val process: Int, val system: Int)
