/*
 * Serialises a call tree in visit order into two streams: a fixed-size record per node to
 * nodeStream and, for frames with per-class counts, a variable-length class table to typeStream.
 * Each node record points into that table through classRef, a position measured in ints.
 */
package com.zendeno.core.recording

import com.zendeno.core.heap2.CallTreeNode2
import com.zendeno.core.util.TreeVisitor
import java.io.DataOutputStream

class TreeWriter(private val typeStream: DataOutputStream, private val outer: JfrSnapshotReader, private val nodeStream: DataOutputStream) : TreeVisitor() {
    /**
     * Starts at 1 so that a classRef of 0 can only mean a node without class counts.
     */
    var offset = 1

    override fun preVisit(o: Any): Boolean {
        val node = o as CallTreeNode2
        var classRef = 0
        if (node is MethodFrame) {
            val counts = node.countsByType
            if (counts != null && counts.isNotEmpty()) {
                classRef = offset
                typeStream.writeInt(counts.size)
                for ((k, v) in counts) {
                    typeStream.writeLong(outer.typeRef(k).getClassId())
                    typeStream.writeLong(v.getTotalValue())
                    typeStream.writeInt(v.getMaxDepth())
                }
                // offset is counted in ints: one for the size, five per entry
                offset += 1 + counts.size * 5
            }
        }
        nodeStream.writeLong(node.getKey())
        nodeStream.writeShort(node.lineNumber.toInt())
        nodeStream.writeLong(node.value)
        nodeStream.writeInt(node.callCount)
        nodeStream.writeInt(classRef)
        nodeStream.writeInt(node.childCount)
        return true
    }
}
