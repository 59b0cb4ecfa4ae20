/*
 * IntConsumer that adds each accepted int to the given set.
 */
package com.zendeno.core.calltree.async

import java.util.function.IntConsumer

internal class AddToSetConsumer(private val set: MutableSet<Int>) : IntConsumer {
    override fun accept(i: Int) {
        set.add(i)
    }
}
