/*
 * Tests an int as true exactly when the given set does not contain it.
 */
package com.zendeno.core.a.calltree

import java.util.function.IntPredicate

internal class B2Closure(private val set: Set<Int>) : IntPredicate {
    override fun test(value: Int) = !set.contains(value)
}
