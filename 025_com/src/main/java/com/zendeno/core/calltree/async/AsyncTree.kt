package com.zendeno.core.calltree.async

import com.zendeno.core.model.CallTreeNode2

/**
 * Node of an async call tree: it marks suspended and async roots and keeps the time spent
 * suspended below it. Its children are async nodes as well, so transforms that create children
 * through createNode keep the async data.
 */
open class AsyncTree(methodId: Long, lineNumber: Short) : CallTreeNode2(methodId, lineNumber) {

    var isSuspendedRoot = false

    var isAsyncRoot = false

    /**
     * Set once the node has taken suspended time from a source node.
     */
    var isAsyncTimed = false

    var suspendedTime = 0

    var totalTime = 0

    override fun createNode(methodId: Long, lineNumber: Short): CallTreeNode2 = AsyncTree(methodId, lineNumber)
}
