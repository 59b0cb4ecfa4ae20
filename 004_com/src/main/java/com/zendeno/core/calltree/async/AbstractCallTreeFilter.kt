/*
 * Base for call-tree filters that resolve each node's methodId to a FrameRef through the mapping
 * provider. Exclusion is decided per descriptor by class name through the FilterProvider and
 * cached. Synthetic async nodes are recognised by the synthetic methodId together with the
 * LineKind encoded in the line number. Because the synthetic descriptor is looked up during
 * construction, a mapping without one makes the constructor throw IllegalStateException.
 */
package com.zendeno.core.calltree.async

import com.zendeno.core.calltree.FilterProvider
import com.zendeno.core.calltree.TreeFilterBase
import com.zendeno.core.calltree.findSyntheticNodeMethod
import com.zendeno.core.config.mapping.MethodMappingProvider
import com.zendeno.core.heap2.CallTreeNode2
import com.zendeno.core.heap2.FrameLocation
import com.zendeno.core.heap2.FrameType
import com.zendeno.core.events.LineKind
import com.zendeno.core.heap2.FrameRef
import java.util.IdentityHashMap

abstract class AbstractCallTreeFilter<T : AbstractCallTreeFilter<T>>(protected val methodMappingProvider: MethodMappingProvider, protected val filterProvider: FilterProvider) : TreeFilterBase<T>() {

    protected val syntheticNodeMethodDesc = findSyntheticNodeMethod(methodMappingProvider)
    /**
     * Keyed by reference, so two distinct but equal descriptors each get their own entry and are
     * each checked once.
     */
    private val filteredCache = IdentityHashMap<FrameRef, Boolean>()

    /**
     * Returns null for a missing or native class. For cumulation classes the method name is
     * matched in place of the class name.
     */
    protected fun filterClassName(methodDesc: FrameRef): String? {
        val classDesc = methodDesc.classDesc
        return if (classDesc === null || classDesc.isNative) null
        else if (classDesc.kind === FrameType.CUMULATION_CLASS) methodDesc.methodName
        else classDesc.className
    }

    /**
     * Results are cached by FrameRef identity, so the provider is consulted once per descriptor.
     */
    protected fun filtered(methodDesc: FrameRef): Boolean? {
        return filteredCache.computeIfAbsent(methodDesc) {
            val className = filterClassName(methodDesc)
            // A descriptor with no filterable name is never excluded, and false is cached for it.
            className != null && filterProvider.isExcluded(className)
        }
    }

    protected fun filtered(tree: CallTreeNode2): Boolean {
        val methodDesc = this.methodDesc(tree)
        // A node whose methodId has no descriptor is reported as not filtered.
        return methodDesc?.let { filtered(it) } == true
    }

    protected fun methodDesc(tree: CallTreeNode2): FrameRef? {
        return methodMappingProvider.methodIdToMethodDesc[tree.methodId]
    }

    protected fun idLineNumberPairWithoutLineNumber(tree: CallTreeNode2): FrameLocation {
        val methodDesc = this.methodDesc(tree)
        val isAsync = isAsyncKind(methodDesc?.classDesc?.kind)
        return if (isAsync) tree.idLineNumberPair else FrameLocation(tree.methodId, 0)
    }

    private fun isAsyncKind(kind: FrameType?): Boolean {
        return FrameType.isSpecial(kind) || kind == FrameType.TRACKING_SUSPENDED
    }

    protected fun isAsyncExecution(child: CallTreeNode2): Boolean {
        // Both checks are needed: the synthetic method carries several kinds of node, and the line
        // number tells them apart.
        return child.methodId == syntheticNodeMethodDesc.methodId && LineKind.of(child.lineNumber) == LineKind.ASYNC_EXECUTION
    }

    protected fun isSuspendedTime(child: CallTreeNode2): Boolean {
        return child.methodId == syntheticNodeMethodDesc.methodId && LineKind.of(child.lineNumber) == LineKind.SUSPENDED_TIME
    }
}
