/*
 * Extends an execution-site node with async time, count and depth totals and two flags, exposed
 * through NodeStats: time as percentageValue, count as selfWeight, depth as totalWeight, merged as
 * isTruncated and updated as isSynthetic. The totals grow through the add methods and mergeNode,
 * and finishAsync caps them against the node's own value and count.
 */
package com.zendeno.core.a.calltree

import com.zendeno.core.calltree.NodeStats
import com.zendeno.core.model.CallTreeNode2 as CallTree
import com.zendeno.core.model.ExecutionSiteTree
import com.zendeno.core.model.MethodDescriptor2 as MethodDesc
import com.zendeno.core.util.Stack2
import com.zendeno.core.util.collections.primitive.HotspotMap

/**
 * A tree to calculate the aggregates of the asynchronous time
 */
class AsyncTree(methodId: Long, lineNumber: Short) : ExecutionSiteTree(methodId, lineNumber), NodeStats {
    private var asyncTime: Long = 0
    private var asyncCount: Int = 0
    private var asyncDepth: Int = 0

    var cumulated: Boolean = false                    // set once the async depth has been initialized with the count
    var merged: Boolean = false
    private var updated = false                   // at least one node has been updated using the finishAsync() method

    override val percentageValue: Long
        get() = asyncTime

    override val selfWeight: Int
        get() = asyncCount

    override val totalWeight: Int
        get() = asyncDepth

    override val isTruncated: Boolean
        get() = merged

    override val isSynthetic: Boolean
        get() = updated

    /**
     * Only ever lowers the totals: asyncCount is capped at count, and asyncTime at value minus
     * time, floored at zero. For example, value 100, time 30 and asyncTime 90 give 70, while value
     * 20 and time 30 give 0.
     */
    fun finishAsync(time: Long) {
        updated = true

        if (asyncCount > count) {
            asyncCount = count
        }

        if (asyncTime > value - time) {
            asyncTime = value - time
            if (asyncTime < 0) {
                asyncTime = 0
            }
        }
    }

    fun addAsyncTime(time: Long) {
        asyncTime += time
    }

    fun addAsyncCount(count: Int) {
        asyncCount += count
    }

    fun addAsyncDepth(depth: Int) {
        asyncDepth += depth
    }

    /**
     * Depth and both flags are left unchanged.
     */
    fun resetAsync() {
        asyncTime = 0
        asyncCount = 0
    }

    /**
     * Children created by the base tree are AsyncTree nodes, which the casts in getParent and
     * getSubtreeIterator below rely on.
     */
    override fun createNode(methodId: Long, lineNumber: Short): CallTree = AsyncTree(methodId, lineNumber)

    override fun getParent(): AsyncTree? = super.getParent() as AsyncTree?

    @Suppress("UNCHECKED_CAST")
    fun visit(visitor: Stack2<AsyncTree>) {
        super.accept(visitor as Stack2<CallTree>)
    }

    @Suppress("UNCHECKED_CAST")
    override fun getSubtreeIterator(): Iterator<AsyncTree> = super.getSubtreeIterator() as Iterator<AsyncTree>

    /**
     * After the base merge, adds the other node's three async totals and ORs in its flags; a node
     * that is not an AsyncTree gets only the base merge.
     */
    override fun mergeNode(tree: CallTree) {
        super.mergeNode(tree)
        if (tree is AsyncTree) {
            addAsyncTime(tree.asyncTime)
            addAsyncCount(tree.asyncCount)
            addAsyncDepth(tree.asyncDepth)

            merged = merged or tree.merged
            updated = updated or tree.updated
        }
    }

    override fun toDebugString(methodDescs: HotspotMap<MethodDesc>?, level: Int): String =
            super.toDebugString(methodDescs, level) + " (" + asyncTime + ", " + asyncCount + ", " + asyncDepth + ")"
}
