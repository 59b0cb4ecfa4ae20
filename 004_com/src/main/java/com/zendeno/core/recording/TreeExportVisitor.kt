/*
 * Writes a call tree to two streams as the visitor walks it. Each node gets one fixed-size record
 * in nodeOut. Counting nodes that have type counts also get a size-prefixed table of per-class
 * allocation totals in mapOut, and the node record points to that table by offset.
 */
package com.zendeno.core.recording

import com.zendeno.core.heap2.CallTreeNode2
import com.zendeno.core.util.NoOpVisitor
import java.io.DataOutputStream
import java.io.File

class TreeExportVisitor internal constructor(
    private val mapOut: DataOutputStream,
    private val nodeOut: DataOutputStream,
    private val builder: SnapshotBuilder,
    private val file: File,
    private val root: CountingCallTreeNode
) : NoOpVisitor() {
    /**
     * Running position in mapOut, counted in int-sized slots. It starts at 1 so that offset 0 in a
     * node record means the node has no table.
     */
    var offset = 1

    override fun preVisit(t: Any?): Boolean {
        return writeTree(t as CallTreeNode2)
    }

    fun writeTree(tree: CallTreeNode2): Boolean {
        var mapOffset = 0
        // Example: if the first node with a table has two classes, it gets mapOffset 1 and moves
        // offset to 12. Nodes with null or empty counts write 0.
        if (tree is CountingCallTreeNode && tree.typeCounts != null && tree.typeCounts!!.isNotEmpty()) {
            mapOffset = offset
            mapOut.writeInt(tree.typeCounts!!.size)
            val entries = tree.typeCounts!!.entries

            for (entry in entries) {
                mapOut.writeLong(builder.getClassNode(entry.key).id)
                mapOut.writeLong((entry.value as AllocationCount).bytes)
                mapOut.writeInt((entry.value as AllocationCount).samples)
            }
            // Each entry takes five int slots, plus one for the size
            offset += 1 + tree.typeCounts!!.size * 5
        }
        // Each node record takes 30 bytes: id, line, value, count, map offset and child count, in
        // that order.
        nodeOut.writeLong(tree.nodeId)
        nodeOut.writeShort(tree.lineNumber)
        nodeOut.writeLong(tree.value)
        nodeOut.writeInt(tree.count)
        nodeOut.writeInt(mapOffset)
        nodeOut.writeInt(tree.childCount)
        return true
    }
}
