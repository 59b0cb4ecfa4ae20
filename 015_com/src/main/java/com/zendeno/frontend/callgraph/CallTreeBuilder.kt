/*
 * Turns a profiled call tree into a merged method graph. For method-scoped requests that keep line
 * numbers, buildGraph first folds interface bridges. It then runs resetNodes over the tree, and
 * mergeCallees builds a new tree without synthetic frames when there are any. A pre-order walk of
 * the resulting tree folds frames with a known method into one MethodNode per method id and each
 * caller-callee-line triple into one MethodEdge. Ancestor walks keep recursive frames from adding
 * their value twice. Two JVM system properties, read once when the file's class loads, switch
 * bridge folding off and narrow which class types count as synthetic.
 */
package com.zendeno.frontend.callgraph

import com.zendeno.agent.util.collections.ObjectStack
import com.zendeno.core.calltree.CallTree
import com.zendeno.core.calltree.ClassType
import com.zendeno.core.model.ObjectLocation as IdLineNumberPair
import com.zendeno.core.model.MethodDescriptor2 as MethodDesc
import com.zendeno.core.request.ProfileScope
import com.zendeno.core.request.RequestSpec
import com.zendeno.core.comm.request.ScopedRequestSpec
import com.zendeno.core.util.TreeVisitor
import com.zendeno.core.util.data.hotspots.HotspotMap
import com.zendeno.frontend.removal.RemovalSelection
import com.zendeno.integrations.data.MethodEdge
import com.zendeno.integrations.data.MethodNode
import gnu.trove.map.hash.TLongObjectHashMap

/**
 * Boolean.getBoolean is true only when the system property equals "true", ignoring case, and it is
 * read once, so changing the property later has no effect here.
 */
private val keepSplitting = java.lang.Boolean.getBoolean("zendeno.graphKeepSplitting")
/**
 * When true, collapseRecursion returns at once and interface bridge frames stay in the tree.
 */
private val keepInterfaceBridges = java.lang.Boolean.getBoolean("zendeno.graphKeepInterfaceBridges")

/**
 * A null hotspotMap yields an empty graph that carries the untouched originalTree. Otherwise the
 * returned graph holds the merged tree, which may be a different object from originalTree. Bridges
 * are folded before resetNodes and mergeCallees run, and the ancestor walks below work on the
 * final tree shape.
 */
fun buildGraph(
    expand: Boolean,
    shouldKeepLineNumbers: Boolean,
    hotspotMap: HotspotMap<MethodDesc>?,
    lineNumbersAreChange: Boolean,
    nodeIds: Set<Long>?,
    removeConfig: RemovalSelection,
    parameters: RequestSpec<*>,
    originalTree: CallTree,
): MergedCallGraph {
    if (hotspotMap == null) {
        return MergedCallGraph(
            emptyList(),
            emptyList(),
            TLongObjectHashMap(),
            nodeIds,
            removeConfig,
            parameters,
            originalTree
        )
    } else {
        // Bridge folding happens only when line numbers are kept and the request is scoped to a
        // single method.
        if (lineNumbersAreChange && parameters is ScopedRequestSpec && parameters.scope === ProfileScope.METHOD) {
            collapseRecursion(originalTree, hotspotMap)
        }
        resetNodes(originalTree, lineNumbersAreChange)
        // Merging a parent with a same-method child is requested for every scope except METHOD.
        val newRoot = mergeCallees(originalTree, hotspotMap, parameters.scope !== ProfileScope.METHOD)

        data class Values(val count: Int, val value: Long)

        //对于当前的method, 往上找递归的methodNode
        //每个node都有值, 还有计数，所以需要找到递归的，不要加两次
        //同一个递归的method，中间需要是edge的源同源的， 这样才不会把count重复
        fun calcEdgeValues(tree: CallTree): Values {
            val origValue = tree.value
            val origCount = tree.count //这个是这个node的count， 但是value是这个node和所有的子node的和
            val origParent = tree.parent

            var parent = tree.parent
            // The walk stops once parent is a direct child of newRoot, so that top-level frame is
            // never compared against tree.
            while (parent != null && parent.parent != newRoot) {
                //如果method不同就继续往上面找
                if (parent.methodId == tree.methodId) {
                    //如果method同，并且两个node的父节点的method也相同，就是递归
                    if (origParent?.methodId == parent.parent?.methodId) {
                        // Example: in root→A→B→A→B, the inner B's parent A matches the outer B's
                        // parent A, so the A→B edge already counted this subtree; value is 0, and
                        // count is kept unless expand is set.
                        return Values(if (expand) 0 else origCount, 0)
                    }
                }
                parent = parent.parent
            }
            //没有找到递归method, 这个node的value就是其子树的总计数和值
            return Values(origCount, origValue)
        }

        //对于当前的method, 往上找递归的node, 找到了1个就说明当前的node已经计算过
        fun calcNodeValues(tree: CallTree): Values {
            val origValue = tree.value
            val origCount = tree.count
            var parent = tree.parent
            // Any ancestor below newRoot with the same method already includes this frame's value
            // in its total; e.g. A(100)→B(60)→A(40) gives node A a value of 100, not 140.
            while (parent != newRoot) {
                if (parent != null && parent.methodId == tree.methodId) {
                    return Values(if (expand) 0 else origCount, 0)
                }
                parent = parent?.parent
            }
            return Values(origCount, origValue)
        }

        // One MethodNode per method id, created lazily, including when a method is first met as a
        // caller.
        val nodeMap = TLongObjectHashMap<MethodNode<MethodDesc>>()
        // Maps each edge to itself, so a later edge that compares equal finds the instance already
        // registered and adds to its totals.
        val edgeMap = HashMap<MethodEdge<MethodDesc>, MethodEdge<MethodDesc>>()

        newRoot.accept(object : TreeVisitor<CallTree>() {
            override fun preVisit(tree: CallTree): Boolean {
                //根节点不纳入计数
                if (tree != newRoot) {
                    val ct1Parent = tree.parent
                    val method = hotspotMap.getMethod(tree.methodId)
                    val lineNumber: Short = if (shouldKeepLineNumbers) tree.lineNumber else 0
                    //这里重要的目的是merge多个同一个method的node，然后累计计数、value和selfValue
                    val node = if (method != null) {
                        nodeMap.getOrPut(method.id) { MethodNode(method) }.apply {
                            val (sc, sv) = calcNodeValues(tree)
                            this.value += sv
                            this.count += sc
                            // Self value (subtree value minus children's value) is added for every
                            // frame, recursive ones included, because one frame's self part never
                            // overlaps another's.
                            this.selfValue += (tree.value - tree.childrenValue)
                        }
                    } else {
                        null
                    }
                    // Edges from newRoot are skipped, and no edge is made when either method is
                    // missing from hotspotMap.
                    if (ct1Parent != null && ct1Parent != newRoot) {
                        val parentMethod = hotspotMap.getMethod(ct1Parent.methodId)
                        if (parentMethod != null && node != null) {
                            val edge = MethodEdge(
                                nodeMap.getOrPut(parentMethod.id) { MethodNode(parentMethod) },
                                node,
                                lineNumber
                            )
                            val registroedEdge = edgeMap.getOrPut(edge) { edge }
                            //把这个node的合并计数和value计算在edge上
                            val (sc, sv) = calcEdgeValues(tree)
                            registroedEdge.count += sc
                            registroedEdge.value += sv
                        }
                    }
                }
                return true
            }
        })

        val mergedCallGraph = MergedCallGraph(
            nodeMap.valueCollection().toList(),
            edgeMap.values.toList(),
            nodeMap,
            nodeIds,
            removeConfig,
            parameters,
            newRoot
        )
        mergedCallGraph.postProcessCreation()
        return mergedCallGraph
    }
}

/**
 * Folds an interface bridge frame into its single callee when the callee has the same name and
 * signature and carries nearly all of the bridge's work. Matches are found in a post-order visit,
 * and the queued pairs are applied only after the walk, so the tree isn't restructured while it is
 * traversed.
 */
private fun collapseRecursion(calltree: CallTree, hotspotMap: HotspotMap<MethodDesc>) {
    if (keepInterfaceBridges) {
        return
    }
    val toMerge = ArrayList<Pair<CallTree, CallTree>>()
    calltree.accept(object : TreeVisitor<CallTree>() {
        override fun postVisitShouldRemove(tree: CallTree): Boolean {
            val parent = tree.parent
            // skip root node
            if (parent == null) return false

            val method = hotspotMap.getMethod(tree.methodId) ?: return false
            val methodInfo = method.methodInfo
            if (methodInfo == null || !methodInfo.isInterfaceBridge || tree.childCount != 1) return false

            val child = tree.getChild(0)
            // The callee needs the same count and, when either value reaches 5000, more than 95%
            // of the bridge's value. Bridge 10000 with callee 9600 passes and with callee 9000
            // fails; bridge 4000 with callee 3000 passes because both are under 5000.
            if (child.count != tree.count || (child.value >= 5000 || tree.value >= 5000) && child.value <= 0.95 * tree.value) return false

            val childMethod = hotspotMap.getMethod(child.methodId) ?: return false
            if (childMethod.methodName == method.methodName && childMethod.methodSignature == method.methodSignature) {
                // The callee takes parent's line number, which the lookup after the walk encodes
                // together with the callee's method id.
                child.lineNumber = parent.lineNumber
                toMerge.add(Pair(parent, child))
                return true
            }

            return false
        }
    })

    // Whether parent already has a child with the callee's method id and encoded line number
    // decides between removeChild and mergeChild.
    for ((parent, child) in toMerge) {
        if (parent.findChild(IdLineNumberPair(child.methodId, CallTree.encodeLineNumber(child.lineNumber))) == null) {
            parent.removeChild(child)
        } else {
            parent.mergeChild(child, true, CallTree.DEFAULT_POLICY)
        }
    }
}

/**
 * Returns rootCt itself when no synthetic frame exists; otherwise it fills a new tree that starts
 * as a copy of the root. Synthetic frames are spliced out: their children merge into the current
 * destination, which is the nearest kept ancestor.
 */
private fun mergeCallees(
    rootCt: CallTree,
    hotspotMap: HotspotMap<MethodDesc>,
    mustMergeManyTimesCallingTheSameMethod: Boolean
): CallTree {
    if (!containsSynthetic(rootCt, hotspotMap)) {
        return rootCt
    }
    val mergedTree = rootCt.createNode(rootCt.methodId, rootCt.lineNumber)
    mergedTree.copyFrom(rootCt)

    rootCt.accept(object : TreeVisitor<CallTree>() {
        // Holds the destination that was current before each visited node; postVisit pops it so
        // siblings merge under the same parent.
        private val stack = ObjectStack<CallTree>()
        private var currentDestinationTree = mergedTree
        private var isFirst = true
        override fun preVisit(tree: CallTree): Boolean {
            stack.push(currentDestinationTree)
            if (isFirst) {// merge到merged tree的root node不需要操作
                isFirst = false
                return true
            }
            if (isSynthetic(tree, hotspotMap)) {// 跳过合成的方法
                return true
            }

            // When requested, a direct call to the destination's own method, e.g. A→A, is folded
            // into that destination's numbers instead of nested.
            if (mustMergeManyTimesCallingTheSameMethod && currentDestinationTree.methodId == tree.methodId) {
                currentDestinationTree.mergeFrom(tree)//merge数值
            } else {
                // mergeChild returns the destination child, which becomes the target for this
                // node's subtree.
                currentDestinationTree = currentDestinationTree.mergeChild(tree, false, CallTree.DEFAULT_POLICY)
            }
            return true
        }

        override fun postVisit(tree: CallTree) {
            currentDestinationTree = stack.pop()
        }
    })

    return mergedTree
}

/**
 * After a synthetic frame is found, preVisit returns false for it and every later node, so no
 * deeper subtree is entered.
 */
private fun containsSynthetic(callTree: CallTree, hotspotMap: HotspotMap<MethodDesc>): Boolean {
    var containsSynthetic: Boolean = false
    callTree.accept(object : TreeVisitor<CallTree>() {
        override fun preVisit(tree: CallTree): Boolean {
            if (isSynthetic(tree, hotspotMap)) {
                return false.also {
                    containsSynthetic = true
                }
            }
            return !containsSynthetic
        }
    })
    return containsSynthetic
}

private fun isSynthetic(node: CallTree, hotspotMap: HotspotMap<MethodDesc>): Boolean {
    // Frames whose method id isn't in hotspotMap are never synthetic.
    val method = hotspotMap.getMethod(node.methodId) ?: return false
    val classType: ClassType? = method.methodInfo?.classType
    // With zendeno.graphKeepSplitting set, only synthetic and truncated-trace nodes count;
    // otherwise ClassType.isSynthetic decides.
    return if (keepSplitting) classType === ClassType.SYNTHETIC_NODE || classType === ClassType.TRUNCATED_TRACES else ClassType.isSynthetic(
        classType
    )
}

/**
 * Works in post-order, so each node's children are visited before its own list is cleared.
 */
fun resetNodes(sourceTree: CallTree, keepLineNumbers: Boolean) {
    sourceTree.accept(object : TreeVisitor<CallTree>() {
        override fun postVisit(tree: CallTree) {
            if (!keepLineNumbers) {
                tree.setEncodedLineNumber(0)
            }

            val params = tree.siteParameters
            params?.reset()

            val children = tree.children
            if (children != null && children.isNotEmpty()) {
                children.clear()
            }
        }
    })
}
