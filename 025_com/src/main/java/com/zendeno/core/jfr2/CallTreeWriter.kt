package com.zendeno.core.jfr2

import com.zendeno.core.model.CallTreeNode2 as CallTree
import com.zendeno.core.util.TreeVisitor
import java.io.DataOutputStream

/**
 * TreeVisitor that serializes a call tree to streams during the walk.
 * Node stream uses 30 bytes per node, allocation stream a variable number of bytes
 * depending on the allocations associated to a node.
 */
internal class CallTreeWriter(
    private val allocationStream: DataOutputStream,
    private val loader: JfrSnapshotLoader,
    private val nodeStream: DataOutputStream
) : TreeVisitor() {
    /** The position of the next top node child allocation array in the allocation stream. */
    var index = 1

    /**
     * Returning true from writeTree makes the visitor descend into the children.
     */
    public override fun preVisit(t: Any): Boolean {
        return writeTree(t as CallTree)
    }

    /**
     * Writes the given tree.
     *
     * @param tree the tree
     * @return *true*, if the visitor shall visit the tree nodes
     */
    fun writeTree(tree: CallTree): Boolean {
        // Zero marks a node without an allocation array; index starts at 1 so a real array never
        // gets position 0.
        var arrayIndex = 0
        if (tree is AllocationSample) {
            val allocationSample = tree
            val allocations = allocationSample.allocations
            if (allocations != null && allocations.size != 0) {
                arrayIndex = index
                allocationStream.writeInt(allocations.size)
                val entryIterator = allocations.entries.iterator()

                while (entryIterator.hasNext()) {
                    val entry = entryIterator.next()
                    // Class nodes are created on demand, so every allocated class gets an id
                    // before it is written.
                    val firstClassNode = loader.getOrCreateClassNode(entry.key)
                    allocationStream.writeLong(firstClassNode.getClassId())
                    allocationStream.writeLong(entry.value.bytes)
                    allocationStream.writeInt(entry.value.samples)
                }

                // one int for the size plus five ints (long, long, int) per entry
                index += 1 + allocations.size * 5
            }
        }

        // Node record layout: long id, short line, long value, int count, int array index, int
        // child count = 8+2+8+4+4+4 = 30 bytes.
        nodeStream.writeLong(tree.time)
        nodeStream.writeShort(tree.lineNumber.toInt())
        nodeStream.writeLong(tree.value)
        nodeStream.writeInt(tree.count)
        nodeStream.writeInt(arrayIndex)
        nodeStream.writeInt(tree.childCount)
        return true
    }
}
