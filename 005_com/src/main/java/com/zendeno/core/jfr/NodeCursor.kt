/*
 * Builds a tree of SampleNodes under root from a stream of loader records, keeping current as the
 * node that each record updates.
 */
package com.zendeno.core.jfr

class NodeCursor(private val root: SampleNode) : TreeLoader.RecordListener {

    var current: SampleNode = root

    override fun onRecord(
        instrumented: Boolean,
        address: Long,
        typeOffset: Short,
        selfCost: Long,
        methodId: Int,
        nodeIndex: Int,
        allocCost: Int
    ) {
        val node: SampleNode
        // A non-instrumented record opens a new child of current and moves into it; an
        // instrumented record only updates the existing current.
        if (!instrumented) {
            node = SampleNode(address, typeOffset)
            current.appendChild(node)
            current = node
        }
        current.update(selfCost, methodId, nodeIndex, allocCost)
    }

    override fun onEnd() {
        // step back to the parent, or to the root when there is none
        val node = current
        val parentNode = node.parent as SampleNode?
        val parent: SampleNode = parentNode ?: root
        current = parent
    }
}
