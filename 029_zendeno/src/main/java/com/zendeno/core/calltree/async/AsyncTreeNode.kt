package com.zendeno.core.calltree.async

import com.zendeno.core.heap2.CallTreeNode2

/**
 * Top node of a payload hotspot tree: one payload name with the summed time and count of its
 * payloads; its children are the back traces the payload was recorded in.
 */
class AsyncTreeNode(private val probeName: String) : CallTreeNode2(0L, 0.toShort()) {

    fun probeName(): String = probeName

    /**
     * The number of payloads summed into this node.
     */
    fun kind(): Int = callCount
}
