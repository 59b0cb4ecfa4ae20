/*
 * Helpers reading a node's magnitude and its two counters, which are 0 for node types other than
 * CountedCallTreeNode and DiffNode.
 */
package com.zendeno.frontend.mcp.calltree

import com.zendeno.core.model.CallTreeNode2
import com.zendeno.core.calltree.CountedCallTreeNode
import kotlin.math.abs

/**
 * Uses the absolute value, so -50 is not below 40.
 */
fun isBelowThreshold(node: CallTreeNode2, threshold: Long): Boolean {
    return abs(node.value) < threshold
}

fun getFirstCount(node: CallTreeNode2): Int {
    return when (node) {
        is CountedCallTreeNode -> node.invocations
        is DiffNode -> node.invocations
        else -> 0
    }
}

fun getSecondCount(node: CallTreeNode2): Int {
    return when (node) {
        is CountedCallTreeNode -> node.errors
        is DiffNode -> node.errors
        else -> 0
    }
}
