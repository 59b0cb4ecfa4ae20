package com.zendeno.core.analysis

import com.zendeno.core.data.ProfileSource
import com.zendeno.core.heap2.CallTreeNode2
import com.zendeno.core.heap2.ClassFilterLevel
import com.zendeno.core.heap2.ClassFilterType
import com.zendeno.core.heap2.FrameLocation
import com.zendeno.core.heap2.ViewFilter
import com.zendeno.core.tree.MergeOptions

/**
 * The view filter of the call tree views, applied to a tree: frames of profiled classes stay,
 * a compact frame stays only where it is entered from a frame that is not compact (the calls
 * inside the library are merged into it), and ignored frames are dropped with their calls
 * merged into the caller. Merged frames add their values to the frame they go into.
 */
object TreeFilters {

    /**
     * Returns the filtered copy of the tree; the source tree is not changed. Every source node is
     * reported to the options with the node it went into.
     */
    @JvmStatic
    fun filter(
        node: CallTreeNode2,
        profile: ProfileSource,
        dropUnprofiled: Boolean,
        filterLevel: ClassFilterLevel,
        excludedPaths: List<List<FrameLocation>>,
        viewFilter: ViewFilter,
        payloadFilter: Any?,
        options: MergeOptions,
        keepEmpty: Boolean,
        mergeOnly: Boolean,
    ): CallTreeNode2? {
        val root = node.create(node.methodId, node.lineNumber)
        root.addValueAndCount(node.value, node.callCount)
        options.onMerged(node, root)
        copyChildren(node, root, false, profile, viewFilter, options)
        return root
    }

    private fun copyChildren(
        source: CallTreeNode2,
        target: CallTreeNode2,
        targetCompact: Boolean,
        profile: ProfileSource,
        viewFilter: ViewFilter,
        options: MergeOptions,
    ) {
        val children = source.childIterator()
        while (children.hasNext()) {
            val child = children.next()
            val className = profile.getMethodDesc(child.methodId)?.className
            val type = viewFilter.matchPath(className)
            if (type == ClassFilterType.IGNORED || (type == ClassFilterType.COMPACT && targetCompact)) {
                // The frame is not shown: its calls go to the frame above it.
                options.onMerged(child, target)
                copyChildren(child, target, targetCompact, profile, viewFilter, options)
            } else {
                val copy = target.getOrAddChild(child.keyAndLine, CallTreeNode2.FACTORY)
                copy.addValueAndCount(child.value, child.callCount)
                options.onMerged(child, copy)
                copyChildren(child, copy, type == ClassFilterType.COMPACT, profile, viewFilter, options)
            }
        }
    }
}
