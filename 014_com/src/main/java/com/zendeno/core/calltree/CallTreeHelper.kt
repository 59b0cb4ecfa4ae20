package com.zendeno.core.calltree

import com.zendeno.core.model.CallTreeNode2 as CallTree

/**
 * Value helpers for the call trees that a recorded snapshot serves.
 */
object CallTreeHelper {

    /**
     * Every method node already holds its total, children included. The merge root (method id 0,
     * line 0) that the trees of several threads are read into, or that a transform builds, has no
     * time of its own, so its totals are set to the sums of its children. Other nodes keep theirs.
     */
    @JvmStatic
    fun calculateValues(root: CallTree) {
        if (root.time == 0L && root.lineNumber.toInt() == 0 && root.childCount > 0) {
            root.setValue(root.sumValues())
            root.setCount(root.sumCounts())
        }
    }
}
