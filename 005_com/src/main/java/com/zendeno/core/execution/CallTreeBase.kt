/*
 * Shared helpers for call-tree processors that read a snapshot view and apply an entry-list
 * filter. Each node's method id is looked up in the snapshot to get a descriptor. That descriptor
 * decides three things: whether the filter excludes the node, which label the node gets, and
 * whether the node is a synthetic async-execution or suspended-time marker. A node is a marker
 * when its method id equals the synthetic descriptor's method id and its line number holds the
 * marker's type code. Exclusion results are cached per descriptor instance, so the filter runs
 * once per descriptor for each processor.
 */
package com.zendeno.core.execution

import com.zendeno.core.model.CallTreeNode2
import com.zendeno.core.model.MethodDescriptor2
import com.zendeno.core.model.NodeKind
import com.zendeno.core.model.ObjectLocation
import com.zendeno.core.model.SyntheticNodeType
import com.zendeno.core.snapshot.SnapshotView
import com.zendeno.core.tree.AbstractNodeProcessor
import com.zendeno.core.tree.EntryList
import com.zendeno.core.tree.findSyntheticDesc
import java.util.IdentityHashMap

/**
 * Base class for processors of execution call trees.
 */
abstract class CallTreeBase<T : CallTreeBase<T>>(
    protected val model: SnapshotView,
    protected val filter: EntryList
) : AbstractNodeProcessor<T>() {

    protected val methodTable: MethodDescriptor2 = model.findSyntheticDesc()
    /**
     * Keyed by object identity rather than equals; a descriptor whose name resolves to null is
     * cached as not excluded.
     */
    private val excludedCache = IdentityHashMap<MethodDescriptor2, Boolean>()

    /**
     * Returns the name that the filter is applied to, or null if the method has no applicable class.
     */
    protected fun resolveName(methodDesc: MethodDescriptor2): String? {
        val classDesc = methodDesc.classRef
        if (classDesc == null || classDesc.isNativeLibrary) {
            return null
        }
        // For cumulation classes the filter sees the method name; for every other class it sees
        // the name of the class's outerClass.
        return when {
            classDesc.traceMode === NodeKind.CUMULATION_CLASS ->
                methodDesc.methodName
            else -> classDesc.outerClass.className
        }
    }

    /**
     * Checks whether the given method is excluded by the configured filter.
     */
    protected fun isExcluded(methodDesc: MethodDescriptor2): Boolean {
        return excludedCache.computeIfAbsent(methodDesc) {
            val name = resolveName(it)
            name != null && filter.isExcluded(name)
        }
    }

    protected fun isExcludedNode(node: CallTreeNode2): Boolean {
        // A node whose method id has no descriptor in the snapshot is never excluded.
        val desc = lookupMethod(node) ?: return false
        return isExcluded(desc)
    }

    protected fun lookupMethod(node: CallTreeNode2): MethodDescriptor2? {
        return model.findMethodDesc(node.methodId)
    }

    protected fun resolveLabel(node: CallTreeNode2): ObjectLocation {
        val desc = lookupMethod(node)
        val mode = desc?.classRef?.traceMode
        // Payload-like and suspended-tracking nodes keep their own key; every other node gets a
        // location built from its method id with 0 as the second part.
        return if (NodeKind.isPayloadLike(mode) || mode === NodeKind.TRACKING_SUSPENDED) {
            node.key
        } else {
            ObjectLocation(node.methodId, 0)
        }
    }

    protected fun isAsyncExecution(node: CallTreeNode2): Boolean {
        // Marker nodes carry their synthetic type code in lineNumber instead of a real line, so
        // both the method id and the decoded type must match.
        return node.methodId == methodTable.methodId &&
            SyntheticNodeType.fromCode(node.lineNumber) == SyntheticNodeType.ASYNC_EXECUTION
    }

    protected fun isSuspendedTime(node: CallTreeNode2): Boolean {
        return node.methodId == methodTable.methodId &&
            SyntheticNodeType.fromCode(node.lineNumber) == SyntheticNodeType.SUSPENDED_TIME
    }
}
