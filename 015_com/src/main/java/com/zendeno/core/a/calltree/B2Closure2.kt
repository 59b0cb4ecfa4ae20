/*
 * Adds each int it accepts to the given mutable set.
 */
package com.zendeno.core.a.calltree

import java.util.function.IntConsumer

internal class B2Closure2(private val set: MutableSet<Int>) : IntConsumer {
    override fun accept(value: Int) {
        set.add(value)
    }
}
