package com.zendeno.core.analysis

import com.zendeno.core.model.CallTreeNode2

/**
 * Collapses the chain of single children below the root of a call tree: the result is a new root
 * with the root's values that holds the children of the last node of the chain.
 */
class TreeCollapser {

    class Result(val result: CallTreeNode2?, val collapsedCount: Int, val isIncomplete: Boolean)

    /**
     * With onlyMatching, only single children with the given method id and line number are
     * collapsed; with includeCounts, the new root also takes the root's count.
     */
    fun collapse(root: CallTreeNode2, methodId: Long, lineNumber: Short, onlyMatching: Boolean, includeCounts: Boolean): Result {
        var current = root
        var collapsed = 0
        while (current.childCount == 1) {
            val child = current.getChild(0)
            if (onlyMatching && (child.time != methodId || child.lineNumber != lineNumber)) {
                break
            }
            current = child
            collapsed++
        }
        if (collapsed == 0) {
            return Result(null, 0, false)
        }
        val result = CallTreeNode2(root.time, root.lineNumber)
        result.setValue(root.value)
        if (includeCounts) {
            result.setCount(root.count)
        }
        val children = (0 until current.childCount).map { current.getChild(it) }
        children.forEach { result.appendChild(it) }
        return Result(result, collapsed, false)
    }
}
