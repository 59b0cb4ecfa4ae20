/*
 * Overwrites the shared values array with each collector's entry at index, divided by 100, and
 * reports whether any result is positive. Integer division drops values under 100: 250 gives 2,
 * but 99 gives 0.
 */
package com.zendeno.core.jfr

internal class GcValuePredicate(private val values: IntArray) : Function2<Array<IntArray>, Int, Boolean> {
    override fun invoke(perGcValues: Array<IntArray>, index: Int): Boolean {
        for (i in perGcValues.indices) {
            values[i] = perGcValues[i][index] / 100
        }

        return values.any { it > 0 }
    }
}
