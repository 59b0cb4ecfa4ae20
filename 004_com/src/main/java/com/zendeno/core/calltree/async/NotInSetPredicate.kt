package com.zendeno.core.calltree.async

import java.util.function.IntPredicate

/**
 * Matches every int that is absent from the set.
 */
internal class NotInSetPredicate(private val set: Set<Int>) : IntPredicate {
    override fun test(i: Int): Boolean {
        return !set.contains(i)
    }
}
