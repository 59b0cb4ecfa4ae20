/*
 * Holds a plain async tree and a cumulated one, and each build returns one of them chosen by the
 * split flag. The chosen tree is first passed through AsyncTreeTransforms.buildSuspendedTree only
 * when keepChildren is set and the view is not collapsed.
 */
package com.zendeno.core.calltree.async

import com.zendeno.core.events.CallTreeRoot
import com.zendeno.core.heap2.FrameRef

private class CumulatedCallTree(
    callTree: AsyncTree,
    private val cumulatedTree: AsyncTree,
    depth: Int,
    isSplit: Boolean,
    isCollapsed: Boolean,
    private val syntheticMethodDesc: FrameRef,
    private val keepSelf: Boolean,
    private val keepChildren: Boolean
) : AsyncTreeBuilder.AsyncTreeResult(callTree, depth, isSplit, isCollapsed) {

    override val callTree: AsyncTree
        get() = super.callTree as AsyncTree

    fun selectTree(split: Boolean, collapsed: Boolean): AsyncTree {
        return if (split) {
            // A collapsed view or keepChildren false returns the stored tree as is. Otherwise
            // buildSuspendedTree runs again on every call, because nothing is cached here.
            if (collapsed || !keepChildren) {
                cumulatedTree
            } else {
                AsyncTreeTransforms.buildSuspendedTree(cumulatedTree, true, syntheticMethodDesc.id, keepSelf)
            }
        } else {
            if (collapsed || !keepChildren) {
                callTree
            } else {
                AsyncTreeTransforms.buildSuspendedTree(callTree, false, syntheticMethodDesc.id, keepSelf)
            }
        }
    }

    override fun build(split: Boolean, collapsed: Boolean): CallTreeRoot {
        return selectTree(split, collapsed) as CallTreeRoot
    }
}
