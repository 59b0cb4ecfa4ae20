package com.zendeno.core.jfr2

/**
 * A single entry of process and system CPU values at a specific time.
 */
data class CpuEntry(val time: Int, val process: Int, val system: Int)
