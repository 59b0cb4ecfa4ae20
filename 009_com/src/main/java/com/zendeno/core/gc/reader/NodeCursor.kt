/*
 * Replays a source call tree onto a target tree: entering a node moves the cursor to what
 * mergeNode returns and adds the node's totals there, and leaving moves it back to the parent.
 */
package com.zendeno.core.gc.reader

import com.zendeno.core.heap.CallTreeNode
import com.zendeno.core.util.VisitorAdapter

class NodeCursor internal constructor(
    var cursor: CallTreeNode,
    private val start: CallTreeNode,
) : VisitorAdapter<CallTreeNode>() {
    override fun preVisit(node: CallTreeNode): Boolean {
        if (node !== start) {
            // The start node is not merged, so its totals go to the initial cursor.
            cursor = cursor.mergeNode(node, CallTreeNode.NODE_FACTORY)
        }
        cursor.addTotals(node.value, node.sampleCount)
        return true
    }

    override fun postVisit(node: CallTreeNode) {
        if (node !== start) {
            cursor.parent?.let { cursor = it }
        }
    }
}
