package com.zendeno.core.calltree

import com.zendeno.core.model.CallTreeNode2

/**
 * Call tree node that keeps the share of its value and count that ran asynchronously, so that
 * sums over its parent can take that share instead of the node's full totals.
 */
open class CachedCallTree(methodId: Long, lineNumber: Short) : CallTreeNode2(methodId, lineNumber) {

    var cachedValue = 0L

    var cachedCount = 0
}
