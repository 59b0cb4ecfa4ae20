package com.zendeno.core.calltree.async

import com.zendeno.core.tree.NodeMapper as CallTreeMapper
import com.zendeno.core.calltree.FilterProvider
import com.zendeno.core.calltree.request.AggregationLevel
import com.zendeno.core.comm.responses.MethodMappingProvider
import com.zendeno.core.model.CallTreeNode2 as CallTree
import com.zendeno.core.model.ObjectLocation as IdLineNumberPair
import com.zendeno.core.model.NodeKind
import com.zendeno.core.util.TreeVisitor
import java.util.ArrayDeque as FlagStack

// CallTreeTransformer that collapses nodes according to an aggregation level.
class CallTreeTransformer2(
    methodMappingProvider: MethodMappingProvider,
    filterProvider: FilterProvider,
    private val rootId: Long,
    private val level: AggregationLevel,
    private val mapper: CallTreeMapper = CallTreeMapper.IDENTITY
) : CallTreeTransformer<CallTreeTransformer2>(methodMappingProvider, filterProvider) {

    // Builds a transformed copy of the given tree
    fun transform(sourceRoot: CallTree, keepEmpty: Boolean, keepSingle: Boolean): CallTree {
        // The target root is keyed 0 and 0, not by the source root; the visitor skips the source
        // root, so only its descendants land below this node.
        val targetRoot = sourceRoot.copyEmpty(0, 0)

        sourceRoot.accept(TransformVisitor(targetRoot, sourceRoot, this, keepSingle, keepEmpty))

        return targetRoot
    }

    // Visitor that copies the source nodes into the target tree
    class TransformVisitor(targetRoot: CallTree, private val sourceRoot: CallTree, private val transformer: CallTreeTransformer2, private val keepSingle: Boolean, private val keepEmpty: Boolean) : TreeVisitor() {
        /**
         * Cursor into the target tree, moved down by a descending visit and back to the parent by
         * the matching leave.
         */
        var current = targetRoot
        val flagStack = FlagStack<Boolean>()

        fun visit(sourceTree: CallTree): Boolean {
            if (sourceTree != sourceRoot) {
                var skipEmpty = false
                var isKnown = true
                var target = sourceTree.id
                var lineNumber = sourceTree.lineNumber
                // Nodes whose id equals rootId, or that lack a call node, class info or a
                // recordable kind, keep their own id and line.
                if (target != transformer.rootId) {
                    val callNode = transformer.callNodeOf(sourceTree)
                    if (callNode != null) {
                        val classInfo = callNode.classInfo()
                        if (classInfo != null) {
                            if (NodeKind.isRecordable(classInfo.kind())) {
                                isKnown = false
                                lineNumber = 0
                                if (transformer.level == AggregationLevel.CLASS) {
                                    target = classInfo.id()
                                } else if (transformer.level == AggregationLevel.PACKAGE) {
                                    target = classInfo.packageId
                                } else {
                                    // Other levels: a NONE kind marks the node to be folded into
                                    // the current target node instead of getting a child.
                                    if (classInfo.kind() == NodeKind.NONE) {
                                        skipEmpty = true
                                    } else {
                                        target = classInfo.id()
                                    }
                                }
                            }
                        }
                    }
                }

                val topLevel = !skipEmpty && (!isKnown || current.id != target || current.lineNumber != lineNumber)
                flagStack.push(topLevel)

                if (topLevel) {
                    current = current.getOrAddChild(IdLineNumberPair(target, lineNumber), CallTree.FACTORY)
                }

                // Merge the source node's values into the current target node
                current.mergeValues(sourceTree)
                transformer.mapper.map(sourceTree, current)

                val node = current
                // With any of these flags set, counts and async timing are added only on a
                // descent; the else branch adds them on every visit, folded ones included.
                if (keepSingle || keepEmpty || skipEmpty) {
                    if (topLevel) {
                        if (sourceTree is AsyncTree && node is AsyncTree) {
                            if (sourceTree.isSuspendedRoot) {
                                node.isSuspendedRoot = true
                            }

                            // The first timed source switches the node to async timing, seeding
                            // suspended time from its count before the source's value replaces it.
                            if (sourceTree.suspendedTime > 0) {
                                if (!node.isAsyncTimed) {
                                    node.isAsyncTimed = true
                                    node.suspendedTime = current.count
                                }

                                node.suspendedTime = sourceTree.suspendedTime
                            } else if (node.isAsyncTimed) {
                                node.suspendedTime = sourceTree.count
                            }

                            node.isAsyncRoot = sourceTree.isAsyncRoot
                        }

                        node.count = node.count + sourceTree.count
                    }
                } else {
                    if (sourceTree is AsyncTree && node is AsyncTree) {
                        if (sourceTree.isSuspendedRoot) {
                            node.isSuspendedRoot = true
                        }

                        if (sourceTree.suspendedTime > 0) {
                            if (!node.isAsyncTimed) {
                                node.isAsyncTimed = true
                                node.suspendedTime = current.count
                            }

                            node.suspendedTime = sourceTree.suspendedTime
                        } else if (node.isAsyncTimed) {
                            node.suspendedTime = sourceTree.count
                        }

                        node.isAsyncRoot = sourceTree.isAsyncRoot
                    }

                    node.count = node.count + sourceTree.count
                }

                // Runs last, so after a descent the suspended time ends as the source's total
                // time; value is summed here only on a descent.
                if (topLevel) {
                    if (sourceTree is AsyncTree && node is AsyncTree) {
                        node.suspendedTime = sourceTree.totalTime
                    }

                    node.value = node.value + sourceTree.value
                }
            }

            return true
        }

        fun leave(sourceTree: CallTree) {
            if (sourceTree != sourceRoot) {
                // Pops the flag pushed by the matching visit; the root pushes none, so pushes and
                // pops stay paired.
                val topLevel = flagStack.pop()
                if (topLevel) {
                    val parent = current.parent

                    if (parent != null) {
                        current = parent
                    }
                }
            }
        }

        override fun preVisit(o: Any): Boolean {
            return visit(o as CallTree)
        }

        override fun postVisit(o: Any) {
            leave(o as CallTree)
        }
    }
}
