/*
 * A call-tree node holding fixed self and total times, reported at depth 0 and never as leaf or
 * complete. It lists no direct children and builds its tree children from the optional CallTree.
 * It cannot be serialized.
 */
package com.zendeno.core.snapshot

import com.zendeno.core.calltree.CallTree
import com.zendeno.core.model.ObjectLocation as IdLineNumberPair
import com.zendeno.core.calltree.MonitorTreeInfo
import com.zendeno.core.calltree.NodeType
import com.zendeno.core.calltree.TreeNode2
import com.zendeno.core.probe.event.TreeChildren
import java.io.DataOutput

internal class SummaryNode(
    type: NodeType, recordId: Long,
    override val selfTime: Long,
    startTime: Long,
    override val totalTime: Long,
    endTime: Long,
    value: Long,
    private val tree: CallTree?
) : TreeNode2(type, recordId, startTime, endTime, value) {

    override val depth: Int
        get() = 0

    /**
     * The requested time is ignored, so every query returns the same stored total.
     */
    override fun getTotalTimeFor(time: Long): Long {
        return totalTime
    }

    override fun isLeaf(): Boolean = false

    override fun isComplete(): Boolean = false

    fun writeUnsupported(dataOut: DataOutput): Nothing {
        throw UnsupportedOperationException()
    }

    override fun writeContents(output: DataOutput?) {
        // This always ends in an exception: a null output fails at the non-null assertion, and any
        // other output reaches writeUnsupported, which throws UnsupportedOperationException.
        writeUnsupported(output!!)
    }

    override fun findChildren(monitorCallTreeInfo: MonitorTreeInfo): List<IdLineNumberPair>? = emptyList()

    /**
     * Children come from the wrapped tree, which may be null.
     */
    override fun findTreeChildren(monitorCallTreeInfo: MonitorTreeInfo): List<IdLineNumberPair>? =
        TreeChildren.childrenOf(tree)
}
