/*
 * Call tree node that adds cpu time, invocation count and exception count, exposed through the
 * NodeMetrics properties, plus async and adjusted flags. Merging adds the other node's three
 * counters and turns on either flag when the other node has it set. createNode makes new nodes of
 * this same type. subtractTime caps the extra counters against the node's hit count and value.
 */
package com.zendeno.core.execution

import com.zendeno.core.model.CallTreeNode
import com.zendeno.core.model.CallTreeNode2
import com.zendeno.core.snapshot.SnapshotLookup
import com.zendeno.core.tree.NodeMetrics
import com.zendeno.core.util.NodeVisitor

/**
 * Call tree node with an additional time, invocation count and exception count.
 */
class ExecutionSiteNode(methodId: Long, lineNumber: Short) : CallTreeNode(methodId, lineNumber), NodeMetrics {
    var isCollapsed: Boolean = false
    var isAsync: Boolean = false
    private var cpuTime: Long = 0
    private var invocationCount: Int = 0
    private var exceptionCount: Int = 0
    private var isAdjusted: Boolean = false

    /**
     * isRoot reports isAsync, and isLeaf reports whether subtractTime has run.
     */
    override val rootValue: Long get() = cpuTime
    override val sampleCount: Int get() = invocationCount
    override val exceptions: Int get() = exceptionCount
    override val isRoot: Boolean get() = isAsync
    override val isLeaf: Boolean get() = isAdjusted

    fun subtractTime(time: Long) {
        isAdjusted = true
        // Keeps invocations no larger than the hit count.
        if (invocationCount > hitCount) invocationCount = hitCount
        // Caps cpu time at value minus time, floored at 0; e.g. with value 100 and cpuTime 90,
        // time 30 gives 70, and time 120 gives 0.
        if (cpuTime > value - time) {
            cpuTime = value - time
            if (cpuTime < 0) cpuTime = 0
        }
    }

    fun addCpuTime(time: Long) {
        cpuTime += time
    }

    fun addInvocations(count: Int) {
        invocationCount += count
    }

    fun addExceptions(count: Int) {
        exceptionCount += count
    }

    /**
     * Clears only cpu time and invocations; the exception count and both flags are kept.
     */
    fun reset2() {
        cpuTime = 0
        invocationCount = 0
    }

    override fun createNode(methodId: Long, lineNumber: Short): CallTreeNode2 {
        return ExecutionSiteNode(methodId, lineNumber)
    }

    /**
     * Reuses the base traversal with the visitor typed for this class; the unchecked cast is not
     * verified at runtime.
     */
    @Suppress("UNCHECKED_CAST")
    fun acceptSiteNodes(visitor: NodeVisitor<ExecutionSiteNode>) {
        super.accept(visitor as NodeVisitor<CallTreeNode2>)
    }

    @Suppress("UNCHECKED_CAST")
    override fun childIterator(): MutableIterator<ExecutionSiteNode> {
        return super.childIterator()!! as MutableIterator<ExecutionSiteNode>
    }

    override fun merge(other: CallTreeNode2) {
        super.merge(other)
        if (other is ExecutionSiteNode) {
            addCpuTime(other.cpuTime)
            addInvocations(other.invocationCount)
            addExceptions(other.exceptionCount)
            if (other.isAsync) isAsync = true
            if (other.isAdjusted) isAdjusted = true
        }
    }

    override fun describe(lookup: SnapshotLookup?, depth: Int): String {
        return super.describe(lookup, depth) + " ($cpuTime, $invocationCount, $exceptionCount)"
    }
}
