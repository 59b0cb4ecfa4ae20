package com.zendeno.core.jfr

import com.zendeno.core.model.CallTreeNode2
import com.zendeno.core.util.TreeVisitor
import org.openjdk.jmc.common.IMCThread
import org.openjdk.jmc.common.item.IAggregator
import org.openjdk.jmc.common.item.IItemCollection

/*
 * Shared helpers for the JFR subsystem: aggregation, thread filtering, value
 * propagation and the canonical void-method descriptor.
 */

const val VOID_METHOD_DESC = "()V"

/** Maximum number of monitors, read once from the zendeno.jfrMaxMonitors system property. */
val maxMonitors: Int = System.getProperty("zendeno.jfrMaxMonitors", "200000").toInt()

fun <V> aggregate(items: IItemCollection, aggregator: IAggregator<V, *>): V? {
    return ItemAggregation.aggregate(items, aggregator)
}

internal fun isUserThread(thread: IMCThread?): Boolean {
    if (thread == null || thread.threadName == null) return false
    // Only compiler threads in the top-level "system" group are rejected; other system threads
    // still count as user threads.
    if (isSystemThread(thread) && thread.threadName.contains("CompilerThread")) return false
    return true
}

fun propagateValues(node: CallTreeNode2) {
    node.accept(object : TreeVisitor() {
        // In post-order, children add into their parent before the parent adds into its own
        // parent, so totals accumulate up to the root.
        override fun postVisit(node: Any) {
            val n = node as CallTreeNode2
            val parent = n.parent
            parent?.addValues(n.value, n.hitCount)
        }
    })
}

private fun isSystemThread(thread: IMCThread): Boolean =
    thread.threadGroup?.run { parent == null && name == "system" } == true
