/*
 * Running total of allocated bytes and the number of samples, updated by record.
 */
package com.zendeno.core.recording

internal data class AllocationCount(
    var bytes: Long = 0L,
    var samples: Int = 0
) {
    fun record(size: Long) {
        bytes += size
        samples++
    }
}
