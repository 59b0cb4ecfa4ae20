package com.zendeno.core.calltree

import com.zendeno.core.model.CallTreeNode2 as CallTree
import com.zendeno.core.util.NodeVisitor
import com.zendeno.core.util.TreeVisitor
import it.unimi.dsi.fastutil.longs.Long2IntMap

/**
 * Finishes a built tree: every node's value and count are raised to at least the sums of its
 * children, values or counts that subtractions left below zero are set to zero, and the child
 * arrays are trimmed to their size.
 */
fun normalize(tree: CallTree) {
    @Suppress("UNCHECKED_CAST")
    tree.accept(object : TreeVisitor() {
        override fun postVisit(node: Any) {
            val n = node as CallTree
            if (n.value < n.sumValues()) {
                n.setValue(n.sumValues())
            }
            if (n.count < n.sumCounts()) {
                n.setCount(n.sumCounts())
            }
        }

        override fun preVisit(node: Any): Boolean {
            val n = node as CallTree
            if (n.value < 0L) {
                n.setValue(0L)
            }
            if (n.count < 0) {
                n.setCount(0)
            }
            n.trimToSize()
            return true
        }
    } as NodeVisitor<CallTree>)
}

operator fun Long2IntMap.set(key: Long, value: Int): Int = put(key, value)
