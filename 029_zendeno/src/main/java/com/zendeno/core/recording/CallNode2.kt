package com.zendeno.core.recording

import com.zendeno.core.heap2.CallTreeNode2

internal class CallNode2(methodId: Long, lineNumber: Short) : CallTreeNode2(methodId, lineNumber) {

    var hitCount: Int = 0

    var total: Int = 0

    fun newNode(methodId: Long, lineNumber: Short): CallNode2 =
        CallNode2(methodId, lineNumber)

    /**
     * Keeps nodes made through create of type CallNode2.
     */
    override fun create(methodId: Long, lineNumber: Short): CallTreeNode2 =
        newNode(methodId, lineNumber)

    /**
     * Overwrites rather than accumulates, so the last call wins.
     */
    fun update(nodeId: Long, slot: Int, hits: Int, total: Int) {
        setValue(nodeId)
        setCount(slot)
        hitCount = hits
        this.total = total
    }

    /**
     * The one-based index of the node's class table, stored by update as the hit count; 0 means none.
     */
    fun depth(): Int = hitCount
}
