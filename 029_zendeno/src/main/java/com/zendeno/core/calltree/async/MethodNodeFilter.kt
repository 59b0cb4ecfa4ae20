/*
 * Base class for tree processors that sort call-tree nodes by method descriptor. It resolves the
 * synthetic-node descriptor once, checks a node's method against the exclusion context, and
 * derives merge keys for nodes; subclasses call these protected helpers while walking the tree.
 */
package com.zendeno.core.calltree.async

import com.zendeno.core.data.ProfileSource
import com.zendeno.core.heap2.CallTreeNode2
import com.zendeno.core.heap2.FrameIndex
import com.zendeno.core.heap2.FrameLocation
import com.zendeno.core.heap2.FrameRef
import com.zendeno.core.heap2.FrameType
import com.zendeno.core.heap2.SyntheticNodeType
import com.zendeno.core.tree.ProbeContext
import com.zendeno.core.tree.TreeProcessor
import com.zendeno.core.tree.syntheticDescOf
import java.util.IdentityHashMap

abstract class MethodNodeFilter<T : MethodNodeFilter<T>>(
    private val methodDescs: ProfileSource,
    private val exclusions: ProbeContext
) : TreeProcessor<T>() {

    private val syntheticDesc: FrameRef

    /**
     * Keyed by descriptor identity, it keeps the first checkExcluded answer for each descriptor.
     */
    private val excludedCache = IdentityHashMap<FrameRef, Boolean>()

    init {
        // syntheticDescOf throws IllegalStateException when the source has no synthetic-node
        // descriptor, so construction fails early.
        syntheticDesc = syntheticDescOf(methodDescs)
    }

    protected fun getMethodDescs(): ProfileSource = methodDescs

    protected fun getExclusions(): ProbeContext = exclusions

    protected fun getSyntheticDesc(): FrameRef = syntheticDesc

    protected fun describeMethod(desc: FrameRef): String? {
        val info: FrameIndex? = desc.getFrameIndex()
        // Native-library frames and descriptors without a frame index get no name, so
        // checkExcluded treats them as not excluded.
        if (info == null || info.isNativeLibrary()) return null
        if (info.getCumulationMode() == FrameType.CUMULATION_CLASS) return desc.getMethodName()
        return info.getBaseClass().getClassName()
    }

    protected fun isExcludedMethod(desc: FrameRef): Boolean {
        return excludedCache.computeIfAbsent(desc) { checkExcluded(it) }
    }

    protected fun isExcludedNode(node: CallTreeNode2): Boolean {
        val desc = descOf(node)
        return if (desc != null) isExcludedMethod(desc) else false
    }

    protected fun descOf(node: CallTreeNode2): FrameRef? {
        return methodDescs.getMethodDesc(node.getMethodId())
    }

    protected fun nodeKeyOf(node: CallTreeNode2): FrameLocation {
        val desc = descOf(node)
        val mode = desc?.getFrameIndex()?.getCumulationMode()
        return if (isCumulationKind(mode)) {
            node.getKeyAndLine()
        } else {
            FrameLocation(node.getMethodId(), 0)
        }
    }

    /**
     * Synthetic nodes share one method id; the line number holds the SyntheticNodeType id that
     * tells them apart.
     */
    protected fun isAsyncNode(node: CallTreeNode2): Boolean =
        node.getMethodId() == syntheticDesc.getId() &&
            SyntheticNodeType.fromId(node.getLineNumber()) == SyntheticNodeType.ASYNC_EXECUTION

    protected fun isSuspendedNode(node: CallTreeNode2): Boolean =
        node.getMethodId() == syntheticDesc.getId() &&
            SyntheticNodeType.fromId(node.getLineNumber()) == SyntheticNodeType.SUSPENDED_TIME

    private fun checkExcluded(desc: FrameRef): Boolean {
        val name = describeMethod(desc)
        return if (name != null) exclusions.isExcluded(name) else false
    }

    private fun isCumulationKind(type: FrameType?): Boolean =
        FrameType.isCumulationType(type) || type == FrameType.TRACKING_SUSPENDED
}
