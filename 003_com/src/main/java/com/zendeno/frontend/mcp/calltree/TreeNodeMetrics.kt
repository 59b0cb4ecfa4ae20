/*
 * Return a DiffNode's base value, max depth or sample count, and zero for any other node.
 */
package com.zendeno.frontend.mcp.calltree

import com.zendeno.core.model.CallTreeNode2

fun getNodeTimeValue(n: CallTreeNode2): Long {
    return if (n is DiffNode) n.baseValue else 0
}

fun getNodeDepthValue(n: CallTreeNode2): Int {
    return if (n is DiffNode) n.maxDepth else 0
}

fun getChildCountValue(n: CallTreeNode2): Int {
    return if (n is DiffNode) n.sampleCount else 0
}
