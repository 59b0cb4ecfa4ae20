package com.zendeno.core.recording

import com.zendeno.core.heap2.CallTreeNode
import com.zendeno.core.util.TreeVisitor
import java.io.DataOutputStream

/**
 * Writes each node in visit order as a fixed record, with per-type counts written to a separate
 * stream and referenced by int offset.
 */
class TreeWriter(private val typeStream: DataOutputStream, private val outer: JfrSnapshotReader, private val nodeStream: DataOutputStream) : TreeVisitor<CallTreeNode>() {
    /**
     * Starts at 1 so that 0 in a node record means no type counts.
     */
    var offset = 1

    override fun preVisit(node: CallTreeNode): Boolean {
        var classRef = 0
        if (node is CallTreeNode2) {
            val counts = node.countsByType
            if (counts != null && counts.isNotEmpty()) {
                classRef = offset
                typeStream.writeInt(counts.size)
                for ((k, v) in counts) {
                    typeStream.writeLong(outer.typeInfo(k).getKey())
                    typeStream.writeLong(v.getTotalValue())
                    typeStream.writeInt(v.getMaxDepth())
                }
                // offset is counted in ints: one for the size, five per entry
                offset += 1 + counts.size * 5
            }
        }
        nodeStream.writeLong(node.getKey())
        // The line number is kept only as 16 bits.
        nodeStream.writeShort(node.lineNumber.toInt())
        nodeStream.writeLong(node.value)
        nodeStream.writeInt(node.countValue)
        nodeStream.writeInt(classRef)
        nodeStream.writeInt(node.childCount)
        return true
    }
}
