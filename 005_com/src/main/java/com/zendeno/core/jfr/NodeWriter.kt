/*
 * Serialises a call tree in pre-order into two streams: a fixed-size record per node, plus, for
 * nodes with per-type counts, a block in the counts stream referenced by offset.
 */
package com.zendeno.core.jfr

import com.zendeno.core.model.CallTreeNode2
import com.zendeno.core.util.TreeVisitor
import java.io.DataOutputStream

class NodeWriter(
    private val countsStream: DataOutputStream,
    private val owner: SnapshotReader,
    private val nodeStream: DataOutputStream,
) : TreeVisitor() {
    /**
     * Offset of the next counts block in 4-byte units; starting at 1 leaves 0 free to mean no
     * counts.
     */
    var offset = 1

    override fun preVisit(node: Any): Boolean = writeNode(node as CallTreeNode2)

    fun writeNode(node: CallTreeNode2): Boolean {
        var countsOffset = 0
        val counts = (node as? FrameTypeCounts)?.countsByType
        if (counts != null && counts.isNotEmpty()) {
            countsOffset = offset
            countsStream.writeInt(counts.size)
            for ((type, agg) in counts) {
                countsStream.writeLong(owner.resolveTypeOf(type).id)
                countsStream.writeLong(agg.count)
                countsStream.writeInt(agg.total)
            }
            // A header int is 1 unit and each entry (long, long, int) is 5, so 3 entries move
            // offset from 1 to 17.
            offset += 1 + counts.size * 5
        }
        nodeStream.run {
            writeLong(node.methodId)
            writeShort(node.lineNumber)
            writeLong(node.value)
            writeInt(node.hitCount)
            writeInt(countsOffset)
            writeInt(node.childCount)
        }
        return true
    }
}
