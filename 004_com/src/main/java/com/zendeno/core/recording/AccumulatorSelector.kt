/*
 * Picks the per-item accumulator for an iterable of recording items. The type is ignored and every
 * iterable gets ItemNoOpConsumerC, so items routed through it change nothing.
 */
package com.zendeno.core.recording

import com.zendeno.core.heap2.CallTreeNode2
import org.openjdk.jmc.common.item.IItem
import org.openjdk.jmc.common.item.IItemIterable

internal object AccumulatorSelector : (IItemIterable) -> (IItem, CallTreeNode2?, ThreadSampler, Long, Long) -> Unit {
    override fun invoke(p1: IItemIterable): (IItem, CallTreeNode2?, ThreadSampler, Long, Long) -> Unit {
        return selectAccessor(p1)
    }

    @Suppress("UNUSED_PARAMETER")
    fun selectAccessor(type: IItemIterable): (IItem, CallTreeNode2?, ThreadSampler, Long, Long) -> Unit {
        return ItemNoOpConsumerC
    }
}
