/*
 * For one index, divides each row's value by 100 into the shared scratch array and reports whether
 * any scratch slot is positive, so values below 100 count as zero; scratch needs at least one slot
 * per row.
 */
package com.zendeno.core.recording

private class PerGcPositiveCheck(private val scratch: IntArray) : (Array<IntArray>, Int) -> Boolean {
    override fun invoke(perGcValues: Array<IntArray>, index: Int): Boolean {
        for (k in perGcValues.indices) {
            scratch[k] = perGcValues[k][index] / 100
        }
        return scratch.any { it > 0 }
    }
}
