/*
 * Resolves each call tree node's id to a method descriptor through the class lookup table, and
 * uses that descriptor to decide whether the node is excluded by the filter provider. Each
 * descriptor's answer is computed once. Synthetic child nodes are recognised by an id equal to the
 * synthetic root descriptor's id, with the line number holding an execution site code. Id/line
 * pairs lose their line number unless the class type is a suspension type.
 */
package com.zendeno.core.a.calltree

import com.zendeno.core.calltree.AbstractFilter
import com.zendeno.core.calltree.FilterProvider
import com.zendeno.core.calltree.findSyntheticMethodDesc
import com.zendeno.core.request.mapping.ClassLookup
import com.zendeno.core.structures.CallTree
import com.zendeno.core.model.NodeKind as ClassType
import com.zendeno.core.model.SyntheticNodeType as ExecutionSiteType
import com.zendeno.core.model.ObjectLocation as IdLineNumberPair
import com.zendeno.core.model.MethodDescriptor2 as MethodDesc
import java.util.IdentityHashMap

abstract class CallTreeFilter<T : CallTreeFilter<T>>(
    protected val methodMappingProvider: ClassLookup,
    protected val filterProvider: FilterProvider
) : AbstractFilter<T>() {
    /**
     * Resolved once at construction; isAsyncExecution and isSuspendedTime compare child ids
     * against it.
     */
    protected val rootDesc = methodMappingProvider.findSyntheticMethodDesc()
    /**
     * Keyed by reference identity and never cleared, so each distinct descriptor object is checked
     * against the filter provider at most once per instance.
     */
    private val filterCache = IdentityHashMap<MethodDesc, Boolean>()

    protected val MethodDesc.filterClassName: String?
        get() {
            val methodInfo = this.methodInfo
            return when {
                // A null class name makes `filtered` return false, so native methods and
                // descriptors without method info are never excluded.
                methodInfo == null || methodInfo.isNative -> null
                // For cumulation classes the method name, not the class name, is matched against
                // the exclusions.
                methodInfo.classType === ClassType.CUMULATION_CLASS -> methodName
                else -> methodInfo.className
            }
        }

    protected val MethodDesc.filtered
        get() = filterCache.computeIfAbsent(this) { methodDesc ->
            return@computeIfAbsent methodDesc.filterClassName?.let { className ->
                filterProvider.isExcluded(className)
            } ?: false
        }

    /**
     * A node whose id has no descriptor in the lookup table counts as not filtered.
     */
    protected val CallTree.filtered: Boolean
        get() = methodDesc?.let {
            it.filtered
        } == true

    // 获取方法详情
    protected val CallTree.methodDesc: MethodDesc?
        get() = methodMappingProvider.lookupTable()[id] as MethodDesc?

    // 挂起状态时保留行号，否则行号置 0
    protected val CallTree.idLineNumberPairWithoutLineNumber: IdLineNumberPair
        get() {
            val classType = methodDesc?.methodInfo?.classType
            return if (isSuspendState(classType)) {
                idLineNumberPair
            } else {
                IdLineNumberPair(id, 0)
            }
        }

    private fun isSuspendState(s: ClassType?): Boolean = ClassType.isSuspension(s) || s === ClassType.TRACKING_SUSPENDED

    /**
     * For these synthetic children the line number field carries an ExecutionSiteType code rather
     * than a source line.
     */
    protected fun isAsyncExecution(child: CallTree) =
        child.id == rootDesc.id && ExecutionSiteType.fromCode(child.lineNumber) === ExecutionSiteType.ASYNC_EXECUTION

    protected fun isSuspendedTime(child: CallTree) =
        child.id == rootDesc.id && ExecutionSiteType.fromCode(child.lineNumber) === ExecutionSiteType.SUSPENDED_TIME
}
