/*
 * Visitor that writes each call tree node as a fixed-size record to nodeStream. Nodes with
 * allocation counts also get a block of entries in entryStream, and the node record stores that
 * block's offset in ints.
 */
package com.zendeno.core.jfr

import com.zendeno.core.model.CallTreeNode2 as CallTree
import com.zendeno.core.jfr2.AllocationCount as TypeCount
import com.zendeno.core.jfr2.AllocationSample as TreeNode
import com.zendeno.core.util.TreeVisitor
import java.io.DataOutputStream
import java.io.File

class TreeWriter(
  private val entryStream: DataOutputStream,
  private val nodeStream: DataOutputStream,
  private val owner: EventProcessor,
  private val file: File,
  private val root: TreeNode
) : TreeVisitor() {
  /**
   * Offset of the next entry block, counted in ints. It starts at 1, so offset 0 in a node record
   * means the node has no entries.
   */
  var entryIndex: Int
  override fun preVisit(node: Any): Boolean {
    return this.internalPreVisit(node as CallTree)
  }

  fun internalPreVisit(tree: CallTree): Boolean {
    var entryIdx = 0
    val map = if (tree is TreeNode) tree.allocations else null

    // For example, with entryIndex 1 and two entries, the block takes 11 ints, so the next block
    // begins at 12.
    if(!map.isNullOrEmpty()) {
      entryIdx = entryIndex
      entryStream.writeInt(map.size)

      for (e in map.entries) {
        val event = owner.classInfoOf(e.key)
        entryStream.writeLong(event.classId)
        entryStream.writeLong((e.value as TypeCount).bytes)
        entryStream.writeInt((e.value as TypeCount).samples)
      }

      // One int for the size, then two longs and one int (five ints) per entry
      entryIndex += 1 + map.size * 5
    }

    nodeStream.writeLong(tree.time)
    nodeStream.writeShort(tree.lineNumber.toInt())
    nodeStream.writeLong(tree.getValue())
    nodeStream.writeInt(tree.count)
    nodeStream.writeInt(entryIdx)
    nodeStream.writeInt(tree.childCount)
    return true
  }

  init {
    entryIndex = 1
  }
}
