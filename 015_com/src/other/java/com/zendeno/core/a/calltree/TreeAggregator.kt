/*
 * Copies a call tree under a fresh root, mapping each node to a class-, package- or method-level
 * key so that nodes with equal keys merge. One visitor walks the source depth first. preVisit
 * picks the key, steps into a new or existing child and adds payloads, counts, value and async
 * totals. postVisit steps back out only for nodes that entered a child, which a stack records.
 */
package com.zendeno.core.a.calltree

import com.zendeno.core.calltree.FilterProvider
import com.zendeno.core.calltree.NodeSet
import com.zendeno.core.data.mapping.ClassLookup
import com.zendeno.core.request.ProfileScope
import com.zendeno.core.model.CallTreeNode2 as CallTree
import com.zendeno.core.model.NodeKind as ClassType
import com.zendeno.core.model.ObjectLocation as IdLineNumberPair
import com.zendeno.core.util.TreeVisitor
import com.zendeno.core.util.stack.EntryList

/**
 * Copies a call tree while merging nodes according to the aggregation level. Nodes of [methodId] are kept as they are.
 */
class TreeAggregator(
        methodMappingProvider: ClassLookup,
        filterProvider: FilterProvider,
        private val methodId: Long,
        private val aggregationLevel: ProfileScope,
        private val callTreeMapper: NodeSet = NodeSet.NULL_MAPPER) : CallTreeFilter<TreeAggregator>(methodMappingProvider, filterProvider) {

    /**
     * Returns a new root that holds the aggregated copy of the tree below [sourceRoot].
     */
    fun aggregate(sourceRoot: CallTree, cumulatedAsyncDepth: Boolean, cumulatedAsyncCount: Boolean): CallTree {
        // createNode on the source root gives a root of the same node type, for example an
        // AsyncTree, so the AsyncTree checks below can match.
        val targetRoot = sourceRoot.createNode(0L, 0.toShort())

        sourceRoot.accept(object : TreeVisitor<CallTree>() {

            // This is the target node that the current source node maps into; it moves down in
            // preVisit and up in postVisit.
            var currentTarget = targetRoot
            // Holds one entry per entered non-root source node, telling postVisit whether to step
            // back up.
            val createdChild = EntryList<Boolean>()

            override fun preVisit(sourceTree: CallTree): Boolean {
                if (sourceTree != sourceRoot) {
                    var isTransparent = false
                    var aggregated = false
                    var methodId = sourceTree.time
                    var lineNumber = sourceTree.lineNumber
                    // Nodes of the configured methodId keep their id and line and are never
                    // aggregated.
                    if (methodId != this@TreeAggregator.methodId) {
                        val methodDesc = getMethodDesc(sourceTree)
                        if (methodDesc != null) {
                            val classDesc = methodDesc.classDesc

                            // Only nodes with class data of a non-excluded type are aggregated;
                            // all other nodes keep their own id and line.
                            if (classDesc != null && !ClassType.isExcluded(classDesc.classType)) {
                                aggregated = true
                                // Aggregated keys drop the line, so all lines of one class or
                                // package share a key.
                                lineNumber = 0.toShort()
                                if (aggregationLevel === ProfileScope.CLASS) {
                                    methodId = classDesc.classId.toLong()
                                } else if (aggregationLevel === ProfileScope.PACKAGE) {
                                    methodId = classDesc.packageId.toLong()
                                } else if (classDesc.classType === ClassType.NONE) {
                                    isTransparent = true
                                } else {
                                    methodId = classDesc.classId.toLong()
                                }
                            }
                        }
                    }

                    // A new level is entered unless the node is transparent, or is aggregated to
                    // the key of the current target. For example, a method calling another method
                    // of the same class merges into that class node.
                    val createdChild = !isTransparent && (!aggregated || currentTarget.time != methodId
                            || currentTarget.lineNumber != lineNumber)

                    this.createdChild.push(createdChild)

                    if (createdChild) {
                        // An existing child with the same id and line is reused, so siblings with
                        // equal keys merge.
                        currentTarget = currentTarget.getOrCreateChild(IdLineNumberPair(methodId, lineNumber), CallTree.FACTORY)
                    }

                    // Transparent and merged nodes still hand their payloads and mapping to the
                    // current target.
                    currentTarget.addPayloadsFrom(sourceTree)

                    callTreeMapper.map(sourceTree, currentTarget)

                    val valCurrentTarget = currentTarget

                    // counts of merged nodes are only added if no cumulated mode is active and the node is not transparent
                    if (!cumulatedAsyncCount && !cumulatedAsyncDepth && !isTransparent || createdChild) {
                        // Because && binds tighter than ||, a new child always takes counts, even
                        // in cumulated modes, while a transparent node never does.
                        if (sourceTree is AsyncTree && valCurrentTarget is AsyncTree) {
                            if (sourceTree.merged) {
                                valCurrentTarget.merged = true
                            }

                            // A positive source depth marks the target as cumulated. On the first
                            // switch, the target's count so far becomes the base depth, and then
                            // the source depth is added; for example, count 5 and depth 3 give 8.
                            if (sourceTree.totalWeight > 0) {
                                if (!valCurrentTarget.cumulated) {
                                    valCurrentTarget.cumulated = true
                                    valCurrentTarget.addAsyncDepth(currentTarget.count)
                                }
                                valCurrentTarget.addAsyncDepth(sourceTree.totalWeight)
                            } else if (valCurrentTarget.cumulated) {
                                valCurrentTarget.addAsyncDepth(sourceTree.count)
                            }

                            valCurrentTarget.addAsyncCount(sourceTree.selfWeight)
                        }

                        // The count is added after the depth step, so the base taken on the first
                        // switch excludes this source's own count.
                        valCurrentTarget.count = valCurrentTarget.count + sourceTree.count
                    }

                    // A node merged into an existing target key adds no value or async time; a
                    // transparent node adds none either.
                    if (createdChild) {
                        if (sourceTree is AsyncTree && valCurrentTarget is AsyncTree) {
                            valCurrentTarget.addAsyncTime(sourceTree.percentageValue)
                        }

                        valCurrentTarget.value = valCurrentTarget.value + sourceTree.value
                    }
                }
                return true
            }

            override fun postVisit(sourceTree: CallTree) {
                if (sourceTree != sourceRoot) {
                    // Pops in the same order that preVisit pushed, so the walk steps up only past
                    // levels this node entered.
                    if (createdChild.pop()) {
                        val parent = currentTarget.parent
                        if (parent != null) {
                            currentTarget = parent
                        }
                    }
                }
            }
        })

        return targetRoot
    }
}
