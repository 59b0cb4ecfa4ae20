package com.zendeno.core.calltree.async

import com.zendeno.core.calltree.FilterProvider
import com.zendeno.core.calltree.findSyntheticNodeMethod
import com.zendeno.core.comm.responses.MethodMappingProvider
import com.zendeno.core.model.CallTreeNode2 as CallTree
import com.zendeno.core.model.ClassInfo
import com.zendeno.core.model.MethodDescriptor2 as CallNode
import com.zendeno.core.model.NodeKind
import com.zendeno.core.model.SyntheticNodeType
import java.util.IdentityHashMap

/**
 * Base of the transforms that read a call tree and build another one from it (hot spots,
 * aggregation levels, mapping to calling nodes). It resolves the method and class of a node
 * through the method mapping provider and tells which classes the filter provider leaves out, so
 * that their calls count for the calling node.
 */
abstract class CallTreeTransformer<T : CallTreeTransformer<T>>(
    protected val methodMappingProvider: MethodMappingProvider,
    protected val filterProvider: FilterProvider
) {

    /**
     * The method of the synthetic nodes (class kind SYNTHETIC_NODE). Its nodes are never hot spots
     * and are never aggregated; their line number holds a SyntheticNodeType code.
     */
    protected val rootNode: CallNode = findSyntheticNodeMethod(methodMappingProvider)

    /**
     * Keyed by descriptor identity, so every method is checked against the filter provider once.
     */
    private val skippedCache = IdentityHashMap<CallNode, Boolean>()

    /**
     * Names of the classes with a special kind (payload, split or truncated-trace classes), which
     * never give a hot spot. Read on first use.
     */
    private val ignoredClassNames: Set<String> by lazy {
        methodMappingProvider.getAllClassDescs()
            .filter { it != null && NodeKind.isSpecialKind(it.traceMode) }
            .mapTo(HashSet()) { it!!.name }
    }

    fun callNodeOf(tree: CallTree): CallNode? = methodMappingProvider.getMethodIdToMethodDesc().get(tree.time)

    /**
     * The name the filters are matched against: the class name, or the method name for nodes of
     * cumulation classes (class and package nodes). Methods without a class or of native libraries
     * give null.
     */
    protected fun mapMethod(methodDesc: CallNode): String? {
        val classInfo = methodDesc.classRef
        return when {
            classInfo == null || classInfo.isNativeLibrary -> null
            classInfo.traceMode === NodeKind.CUMULATION_CLASS -> methodDesc.methodName
            else -> classInfo.name
        }
    }

    /**
     * True if the filter provider leaves the class of this method out.
     */
    protected fun isSkipped(node: CallNode): Boolean =
        skippedCache.computeIfAbsent(node) {
            val name = mapMethod(it)
            name != null && filterProvider.isExcluded(name)
        }

    /**
     * True if the node's method is known and the filter provider leaves its class out.
     */
    fun matches(tree: CallTree): Boolean {
        val node = callNodeOf(tree) ?: return false
        return isSkipped(node)
    }

    protected val CallTree.node: CallNode?
        get() = callNodeOf(this)

    /**
     * An async execution node: its time ran in another thread and is kept apart from the calling
     * node unless the tree is flattened.
     */
    protected val CallTree.isUnprofiled: Boolean
        get() = time == rootNode.methodId && SyntheticNodeType.fromCode(lineNumber) == SyntheticNodeType.ASYNC_EXECUTION

    /**
     * A node of a class the filter provider leaves out: sums look through it to its children.
     */
    protected val CallTree.isTransparent: Boolean
        get() = matches(this)

    protected val CallNode.id: Long
        get() = methodId

    protected val CallNode.classInfo: ClassInfo?
        get() = classRef

    protected val ClassInfo.isExcluded: Boolean
        get() = filterProvider.isExcluded(name)

    protected val String?.isIgnoredClass: Boolean
        get() = this != null && this in ignoredClassNames
}
