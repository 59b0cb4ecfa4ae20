/*
 * A call-tree node that accumulates async time, count and size alongside the inherited value and
 * count. It also carries flags for async marking, suspension and finalisation. Children made
 * through createChild are AsyncTree too. The unchecked casts in accept and subtreeIterator rely on
 * every node in the tree being an AsyncTree. finish clamps the async totals against the node's own
 * totals, and mergeFrom sums them.
 */
package com.zendeno.core.calltree.async

import com.zendeno.core.calltree.AsyncNode
import com.zendeno.core.heap2.CallTreeNode2
import com.zendeno.core.events.CallTreeRoot
import com.zendeno.core.heap2.FrameRef
import com.zendeno.core.util.Visitor
import com.zendeno.core.util.collections.primitive.LongKeyMap

class AsyncTree(methodId: Long, lineNumber: Short) : CallTreeRoot(methodId, lineNumber), AsyncNode {

    override var asyncTime = 0L
        private set

    override var asyncCount = 0
        private set

    override var asyncSize = 0
        private set

    var asyncMarked = false

    var suspended = false

    override val suspendedMarked: Boolean
        get() = suspended

    override var finalized = false
        private set

    /**
     * Caps asyncCount at count and asyncTime at value minus excluded, never below zero. E.g. value
     * 100 with excluded 30 turns asyncTime 90 into 70; with excluded 120 the cap is -20, which is
     * raised to 0.
     */
    fun finish(excluded: Long) {
        finalized = true
        if (asyncCount > count) {
            asyncCount = count
        }

        if (asyncTime > (value - excluded)) {
            asyncTime = value - excluded
            if (asyncTime < 0) {
                asyncTime = 0L
            }
        }
    }

    fun addAsyncTime(time: Long) {
        asyncTime += time
    }

    fun addAsyncCount(count: Int) {
        asyncCount += count
    }

    fun addAsyncSize(size: Int) {
        this.asyncSize += size
    }

    /**
     * Leaves asyncSize and all flags untouched.
     */
    fun reset() {
        asyncTime = 0
        asyncCount = 0
    }

    override fun createChild(methodId: Long, lineNumber: Short): CallTreeNode2 {
        return AsyncTree(methodId, lineNumber)
    }

    fun accept(visitor: Visitor<AsyncTree>) {
        @Suppress("UNCHECKED_CAST")
        walk(visitor as Visitor<CallTreeNode2>)
    }

    override fun subtreeIterator(): MutableIterator<AsyncTree> {
        val result: MutableIterator<CallTreeNode2> = super.subtreeIterator()
        @Suppress("UNCHECKED_CAST")
        return result as MutableIterator<AsyncTree>
    }

    /**
     * Async totals are summed. The suspended and finalized flags can only be switched on by a
     * merge, never cleared, and asyncMarked is not merged.
     */
    override fun mergeFrom(tree: CallTreeNode2) {
        super.mergeFrom(tree)
        if (tree is AsyncTree) {
            addAsyncTime(tree.asyncTime)
            addAsyncCount(tree.asyncCount)
            addAsyncSize(tree.asyncSize)

            if (tree.suspended) {
                suspended = true
            }
            if (tree.finalized) {
                finalized = true
            }
        }
    }

    override fun describe(methodIdToMethodDesc: LongKeyMap<FrameRef>, depth: Int): String {
        // Appends async time, count and size, in that order, to the base description.
        return super.describe(methodIdToMethodDesc, depth) + " ($asyncTime, $asyncCount, $asyncSize)"
    }
}
