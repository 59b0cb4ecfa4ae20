/*
 * Builds a CallNode2 tree from loader callbacks by moving a cursor. A non-end sample adds a child
 * and descends into it, every sample updates the cursor node, and flush climbs to the parent, or
 * to root when there is none.
 */
package com.zendeno.core.recording

import com.zendeno.core.heap2.CallTreeNode2

internal class NodeCursorListener(private val root: CallNode2) : CallTreeLoader.RecordListener {

    var current: CallNode2 = root

    override fun onSample(
        end: Boolean,
        methodId: Long,
        lineNumber: Short,
        nodeId: Long,
        arrayIndex: Int,
        hits: Int,
        total: Int,
    ) {
        if (!end) {
            val child = CallNode2(methodId, lineNumber)
            current.addChild(child)
            current = child
        }
        current.update(nodeId, arrayIndex, hits, total)
    }

    override fun flush() {
        val parent: CallTreeNode2? = current.parent
        current = parent as CallNode2? ?: root
    }
}
