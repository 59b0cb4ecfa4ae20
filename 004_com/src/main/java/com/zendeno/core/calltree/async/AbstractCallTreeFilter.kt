package com.zendeno.core.calltree.async

import com.zendeno.core.calltree.FilterProvider
import com.zendeno.core.calltree.TreeFilterBase
import com.zendeno.core.calltree.findSyntheticNodeMethod
import com.zendeno.core.config.mapping.MethodMappingProvider
import com.zendeno.core.events.CallTree
import com.zendeno.core.heap2.FrameLocation
import com.zendeno.core.events.ClassKind
import com.zendeno.core.events.LineKind
import com.zendeno.core.events.MethodDesc
import java.util.IdentityHashMap

abstract class AbstractCallTreeFilter<T : AbstractCallTreeFilter<T>>(protected val methodMappingProvider: MethodMappingProvider, protected val filterProvider: FilterProvider) : TreeFilterBase<T>() {

    /**
     * Resolved once at construction; this throws if the mapping has no synthetic node method.
     */
    protected val syntheticNodeMethodDesc = findSyntheticNodeMethod(methodMappingProvider)
    private val filteredCache = IdentityHashMap<MethodDesc, Boolean>()

    /**
     * Returns null for native or unknown classes, which are never filtered. Cumulation classes are
     * matched by method name instead of class name.
     */
    protected fun filterClassName(methodDesc: MethodDesc): String? {
        val classDesc = methodDesc.classDesc
        return if (classDesc === null || classDesc.isNative) null
        else if (classDesc.kind === ClassKind.CUMULATION_CLASS) methodDesc.methodName
        else classDesc.className
    }

    /**
     * Results are cached by MethodDesc identity, so the provider is consulted once per descriptor.
     */
    protected fun filtered(methodDesc: MethodDesc): Boolean? {
        return filteredCache.computeIfAbsent(methodDesc) {
            val className = filterClassName(methodDesc)
            className != null && filterProvider.isExcluded(className)
        }
    }

    protected fun filtered(tree: CallTree): Boolean {
        val methodDesc = this.methodDesc(tree)
        return methodDesc?.let { filtered(it) } == true
    }

    protected fun methodDesc(tree: CallTree): MethodDesc? {
        return methodMappingProvider.methodIdToMethodDesc[tree.methodId]
    }

    /**
     * For non-async methods the line number is set to 0, so nodes that differ only by line share
     * one key. Async kinds keep their line number, which carries the line kind.
     */
    protected fun idLineNumberPairWithoutLineNumber(tree: CallTree): FrameLocation {
        val methodDesc = this.methodDesc(tree)
        val isAsync = isAsyncKind(methodDesc?.classDesc?.kind)
        return if (isAsync) tree.idLineNumberPair else FrameLocation(tree.methodId, 0)
    }

    private fun isAsyncKind(kind: ClassKind?): Boolean {
        return ClassKind.isSpecial(kind) || kind == ClassKind.TRACKING_SUSPENDED
    }

    protected fun isAsyncExecution(child: CallTree): Boolean {
        return child.methodId == syntheticNodeMethodDesc.methodId && LineKind.of(child.lineNumber) == LineKind.ASYNC_EXECUTION
    }

    protected fun isSuspendedTime(child: CallTree): Boolean {
        return child.methodId == syntheticNodeMethodDesc.methodId && LineKind.of(child.lineNumber) == LineKind.SUSPENDED_TIME
    }
}
