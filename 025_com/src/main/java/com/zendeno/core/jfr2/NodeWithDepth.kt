/*
 * A call tree node that also keeps a class-table index and flags; update replaces its value and
 * count instead of adding, and children created through createNode are of this type too.
 */
package com.zendeno.core.jfr2

import com.zendeno.core.model.CallTreeNode2 as CallTree

class NodeWithDepth(methodId: Long, lineNumber: Short) : CallTree(methodId, lineNumber) {

    var depth = 0

    var flags = 0

    fun update(time: Long, sampleCount: Int, depth: Int, flags: Int) {
        setValue(time)
        setCount(sampleCount)
        this.depth = depth
        this.flags = flags
    }

    override fun createNode(methodId: Long, lineNumber: Short) = NodeWithDepth(methodId, lineNumber)

}
