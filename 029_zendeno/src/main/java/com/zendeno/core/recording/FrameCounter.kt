package com.zendeno.core.recording

/**
 * Per-type allocation counts of one frame: the summed size and the number of allocations, which
 * TreeWriter writes as the class entry's bytes and instances.
 */
class FrameCounter {
    private var totalValue = 0L
    private var count = 0

    fun add(value: Long) {
        totalValue += value
        count++
    }

    fun getTotalValue(): Long = totalValue

    fun getMaxDepth(): Int = count
}
