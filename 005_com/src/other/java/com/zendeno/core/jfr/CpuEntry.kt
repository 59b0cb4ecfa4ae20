/*
 * One CPU load reading: time offset, process load and machine load.
 */
package com.zendeno.core.jfr

data class CpuEntry(val time: Int, val process: Int, val system: Int)
