/*
 * Call-tree node that carries async timing counters (async time, hits, depth) and three flags
 * beside the base value and call count. The counters grow through the add methods and through
 * addTotals when trees merge. clampTimes caps them against the base totals, and writeTo and
 * readBody persist all six after the base fields.
 */
package com.zendeno.core.calltree.async

import com.zendeno.agent.io.AgentDataOutput
import com.zendeno.agent.io.DataReader
import com.zendeno.agent.probe.NodeRegistry
import com.zendeno.core.data.DescLookup
import com.zendeno.core.engine.ReadContext
import com.zendeno.core.heap2.CallTreeNode2
import com.zendeno.core.heap2.PayloadTreeNode
import com.zendeno.core.tree.AsyncTimingNode
import com.zendeno.core.util.NodeVisitor

class TimedNode : PayloadTreeNode, AsyncTimingNode {

    private var asyncTime: Long = 0
    private var hits: Int = 0
    private var depth: Int = 0
    private var flagged: Boolean = false
    private var collapsed: Boolean = false
    private var adjusted: Boolean = false

    constructor(methodId: Long, lineNumber: Short) : super(methodId, lineNumber)

    fun getFlagged(): Boolean = flagged

    /**
     * Only stores the flag; nothing is created here.
     */
    fun getOrCreateState(flag: Boolean) {
        flagged = flag
    }

    fun getCollapsed(): Boolean = collapsed

    fun setCollapsed(collapse: Boolean) {
        collapsed = collapse
    }

    override fun getValueCopy(): Long = asyncTime

    override fun getHitCount(): Int = hits

    override fun getDepthCount(): Int = depth

    override fun isCollapsed(): Boolean = collapsed

    override fun isAdjusted(): Boolean = adjusted

    /**
     * Caps hits at the call count and async time at value minus time, never below zero, and marks
     * the node adjusted even when nothing changes. With value 100 and time 30, an async time of 90
     * becomes 70; with time 120 it becomes 0.
     */
    fun clampTimes(time: Long) {
        adjusted = true
        if (hits > getCallCount()) {
            hits = getCallCount()
        }
        if (asyncTime > getValue() - time) {
            asyncTime = getValue() - time
            if (asyncTime < 0) {
                asyncTime = 0
            }
        }
    }

    fun addAsyncTime(time: Long) {
        asyncTime += time
    }

    fun addHits(count: Int) {
        hits += count
    }

    fun addDepth(count: Int) {
        depth += count
    }

    /**
     * Clears only async time and hits; depth and the flags are kept.
     */
    fun reset() {
        asyncTime = 0
        hits = 0
    }

    /**
     * Makes merge and copy operations on the base tree build TimedNode children, and
     * childIterator's cast relies on that.
     */
    override fun create(methodId: Long, lineNumber: Short): CallTreeNode2 {
        return TimedNode(methodId, lineNumber)
    }

    fun traverse(visitor: NodeVisitor<in TimedNode>) {
        @Suppress("UNCHECKED_CAST")
        super.visit(visitor as NodeVisitor<in CallTreeNode2>)
    }

    override fun childIterator(): MutableIterator<TimedNode> {
        return super.childIterator()!! as MutableIterator<TimedNode>
    }

    /**
     * The counters are summed, and collapsed and adjusted are ORed. flagged is not merged, and a
     * source that is not a TimedNode adds only the base totals.
     */
    override fun addTotals(other: CallTreeNode2) {
        super.addTotals(other)
        if (other is TimedNode) {
            addAsyncTime(other.asyncTime)
            addHits(other.hits)
            addDepth(other.depth)
            if (other.collapsed) {
                collapsed = true
            }
            if (other.adjusted) {
                adjusted = true
            }
        }
    }

    override fun describe(lookup: DescLookup, indent: Int): String {
        return super.describe(lookup, indent) + " (" + asyncTime + ", " + hits + ", " + depth + ")"
    }

    override fun getNodeType(): Int {
        return 2
    }

    /**
     * Field order must match readBody exactly, after the base fields, or every later field is
     * misread.
     */
    override fun writeTo(out: AgentDataOutput) {
        super.writeTo(out)
        out.writeLong(asyncTime)
        out.writeInt(hits)
        out.writeInt(depth)
        out.writeBoolean(flagged)
        out.writeBoolean(collapsed)
        out.writeBoolean(adjusted)
    }

    /**
     * The version goes to the base reader only; these six fields are always read.
     */
    override fun readBody(reader: DataReader, readContext: ReadContext, pool: NodeRegistry, version: Int) {
        super.readBody(reader, readContext, pool, version)
        asyncTime = reader.readLong()
        hits = reader.readInt()
        depth = reader.readInt()
        flagged = reader.readBoolean()
        collapsed = reader.readBoolean()
        adjusted = reader.readBoolean()
    }
}
