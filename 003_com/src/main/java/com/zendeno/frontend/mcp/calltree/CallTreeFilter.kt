package com.zendeno.frontend.mcp.calltree

import com.zendeno.core.model.CallTreeNode2

/** Removes all direct children of [node] for which [predicate] returns true. */
fun <T : CallTreeNode2> removeMatching(node: T, predicate: (T) -> Boolean) {
    val iterator = node.childIterator()
    while (iterator.hasNext()) {
        // The cast is unchecked, so a child of another type fails only when the predicate touches
        // it.
        @Suppress("UNCHECKED_CAST") val child = iterator.next() as T
        if (predicate(child)) iterator.remove()
    }
}
