package com.zendeno.core.recording

import com.zendeno.core.heap2.CallTreeNode2
import com.zendeno.core.heap2.FrameLocation

/**
 * Names a call tree node by its path: the parent reference (null for the root) and the node's
 * frame location. The node, once resolved against the root, is cached here.
 */
class CallTreeNodeRef(private val parent: CallTreeNodeRef?, private val location: FrameLocation) {
    private var cachedNode: CallTreeNode2? = null

    fun parent(): CallTreeNodeRef? = parent

    fun location(): FrameLocation = location

    fun cachedNode(): CallTreeNode2? = cachedNode

    fun setCachedNode(node: CallTreeNode2?) {
        cachedNode = node
    }
}
