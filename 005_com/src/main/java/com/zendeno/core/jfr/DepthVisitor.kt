/*
 * Traverses call tree nodes, asking the loader to collect leaves into targets for each node keyed
 * by the requested method and, when the request is expanded, for every node beneath such a node.
 */
package com.zendeno.core.jfr

import com.zendeno.core.alloctree.TreeViewRequest
import com.zendeno.core.model.CallTreeNode2
import com.zendeno.core.tree.NodeMapper
import com.zendeno.core.util.TreeVisitor

class DepthVisitor(
    private val request: TreeViewRequest,
    private val loader: TreeLoader,
    private val mapper: NodeMapper,
    private val targets: Set<SampleNode>
) : TreeVisitor() {
    /**
     * Number of matching nodes on the current path: preVisit raises it and postVisit lowers it, so
     * matches nested by recursion stack up.
     */
    var depth: Int = 0

    override fun preVisit(any: Any?): Boolean {
        val node = any as CallTreeNode2

        if (node.key() == request.methodId) {
            depth++
            loader.collectLeavesFor(node, mapper, targets)
        } else if (request.expanded && depth > 0) {
            loader.collectLeavesFor(node, mapper, targets)
        }
        return true
    }

    override fun postVisit(any: Any?) {
        val node = any as CallTreeNode2

        if (node.key() == request.methodId) {
            depth--
        }
    }
}
