package com.zendeno.core.tree

import com.zendeno.core.heap2.CallTreeNode2
import java.util.IdentityHashMap

/**
 * Options of a tree transform (grouping, view mode, view filter): an instance made by [create]
 * records, through [onMerged], which nodes of the source tree went into each node of the result,
 * so a result node can be traced back to its original nodes with [childrenOf]. [DEFAULT] records
 * nothing: every node stands for itself ([isLeaf]).
 */
class MergeOptions private constructor(val isLeaf: Boolean) {

    private val origins = IdentityHashMap<CallTreeNode2, MutableList<CallTreeNode2>>()

    /**
     * Called by a transform for each source node it merged into a result node.
     */
    fun onMerged(original: CallTreeNode2, merged: CallTreeNode2) {
        if (!isLeaf) {
            origins.getOrPut(merged) { ArrayList() }.add(original)
        }
    }

    /**
     * The source nodes merged into the given node; empty when the node was made from none (or
     * nothing is recorded).
     */
    fun childrenOf(node: CallTreeNode2): List<CallTreeNode2> = origins[node] ?: emptyList()

    companion object {
        @JvmField
        val DEFAULT = MergeOptions(true)

        @JvmStatic
        fun create(): MergeOptions = MergeOptions(false)
    }
}
