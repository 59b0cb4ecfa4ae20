/*
 * Collects call-tree nodes into marked during a tree walk. A node is collected when its key equals
 * the filter key, or, if includeMarked is set, when it lies beneath such a node. depth counts
 * matching nodes on the current path; preVisit raises it and postVisit lowers it, so the two calls
 * must pair.
 */
package com.zendeno.core.recording

import com.zendeno.core.heap2.CallTreeNode2
import com.zendeno.core.model.messages.requests.SearchRequest
import com.zendeno.core.tree.MergeOptions
import com.zendeno.core.util.TreeVisitor

internal class DepthCountingVisitor(
    private val filter: SearchRequest,
    private val loader: CallTreeLoader,
    private val options: MergeOptions?,
    private val marked: MutableSet<CallTreeNode2>,
) : TreeVisitor() {

    var depth = 0

    fun enterNode(node: CallTreeNode2): Boolean {
        if (node.key == filter.key()) {
            depth++
            loader.collectMatches(node, options!!, marked)
        } else if (filter.includeMarked() && depth > 0) {
            loader.collectMatches(node, options!!, marked)
        }
        return true
    }

    fun exitNode(node: CallTreeNode2) {
        if (node.key == filter.key()) {
            depth--
        }
    }

    override fun preVisit(o: Any): Boolean = enterNode(o as CallTreeNode2)

    override fun postVisit(o: Any) = exitNode(o as CallTreeNode2)
}
