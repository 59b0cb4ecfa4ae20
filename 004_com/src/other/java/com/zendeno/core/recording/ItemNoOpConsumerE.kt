/*
 * Consumer with the per-item accumulator signature that does no work for any item, tree node,
 * sampler or start and end time.
 */
package com.zendeno.core.recording

import com.zendeno.core.heap2.CallTreeNode2
import org.openjdk.jmc.common.item.IItem

internal object ItemNoOpConsumerE : (IItem, CallTreeNode2?, ThreadSampler, Long, Long) -> Unit {
    fun acceptItem(item: IItem, callTree: CallTreeNode2?, tls: ThreadSampler, startTime: Long, endTime: Long) {
    }

    override fun invoke(p1: IItem, p2: CallTreeNode2?, p3: ThreadSampler, p4: Long, p5: Long) {
        acceptItem(p1, p2, p3, p4, p5)
    }
}
