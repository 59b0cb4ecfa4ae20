/*
 * Running total of allocated bytes and the number of allocations added to it.
 */
package com.zendeno.core.jfr2

data class AllocationCount(var bytes: Long = 0, var samples: Int = 0) {
    fun addAllocation(bytes: Long) {
        this.bytes += bytes
        this.samples++
    }
}
