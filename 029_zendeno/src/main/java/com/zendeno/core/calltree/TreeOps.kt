package com.zendeno.core.calltree

import com.zendeno.core.comm.message.ThreadState
import com.zendeno.core.heap2.CallTreeNode2
import com.zendeno.core.model.messages.StateFilter

/**
 * Operations on whole call trees.
 */
object TreeOps {

    /**
     * Restricts a tree whose time was all spent in one thread state to the states of the filter:
     * the tree is kept when the filter takes that state, otherwise an empty root of the same node
     * type is returned.
     */
    @JvmStatic
    fun applyState(tree: CallTreeNode2, filter: StateFilter, recordedState: ThreadState): CallTreeNode2? {
        if (filter.contains(recordedState)) {
            return tree
        }
        return tree.create(tree.methodId, tree.lineNumber)
    }
}
