package com.zendeno.core.recording

import com.zendeno.core.events.CallTree
import org.openjdk.jmc.common.item.IItem

/**
 * Item consumer that ignores every item, call tree, sampler and time range.
 */
internal object ItemNoOpConsumerC : (IItem, CallTree?, ThreadSampler, Long, Long) -> Unit {
    fun acceptItem(item: IItem, callTree: CallTree?, tls: ThreadSampler, startTime: Long, endTime: Long) {
    }

    override fun invoke(p1: IItem, p2: CallTree?, p3: ThreadSampler, p4: Long, p5: Long) {
        acceptItem(p1, p2, p3, p4, p5)
    }
}
