package com.zendeno.core.analysis

import com.zendeno.core.data.ProfileSource
import com.zendeno.core.heap2.CallTreeNode2
import com.zendeno.core.messages.GroupingMode
import com.zendeno.core.messages.ViewMode
import com.zendeno.core.tree.MergeOptions

/**
 * Applies a view mode to a call tree: the subtrees at the view's excluded paths are removed, and
 * the values of the removed subtrees are taken off the nodes above them.
 */
class ViewModeMerger(
    private val profile: ProfileSource,
    private val groupingMode: GroupingMode,
    private val dropUnprofiled: Boolean,
) {
    private var options: MergeOptions = MergeOptions.DEFAULT

    fun setOptions(options: MergeOptions) {
        this.options = options
    }

    /**
     * With copy set, the tree is copied first and the source is left as it is; with adjustTotals
     * set, the ancestors of a removed subtree lose its value and count.
     */
    fun transform(node: CallTreeNode2, viewMode: ViewMode, copy: Boolean, adjustTotals: Boolean): CallTreeNode2? {
        val root = if (copy) copyTree(node) else node
        for (path in viewMode.excludedPaths()) {
            val excluded = root.descendPath(path) ?: continue
            val parent = excluded.parent ?: continue
            parent.removeChild(excluded)
            if (adjustTotals) {
                var ancestor: CallTreeNode2? = parent
                while (ancestor != null) {
                    ancestor.subtractTotals(excluded)
                    ancestor = ancestor.parent
                }
            }
        }
        return root
    }

    private fun copyTree(source: CallTreeNode2): CallTreeNode2 {
        val copy = source.create(source.methodId, source.lineNumber)
        copy.addValueAndCount(source.value, source.callCount)
        options.onMerged(source, copy)
        copyChildren(source, copy)
        return copy
    }

    private fun copyChildren(source: CallTreeNode2, target: CallTreeNode2) {
        val children = source.childIterator()
        while (children.hasNext()) {
            val child = children.next()
            val copy = target.getOrAddChild(child.keyAndLine, CallTreeNode2.FACTORY)
            copy.addValueAndCount(child.value, child.callCount)
            options.onMerged(child, copy)
            copyChildren(child, copy)
        }
    }
}
