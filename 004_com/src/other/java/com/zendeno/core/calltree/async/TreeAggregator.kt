/*
 * Copies a call tree into a new tree, walking the source depth-first with a visitor. Frames whose
 * class is unresolved are folded into class-level or package-level nodes. preVisit chooses each
 * source node's target id and line, then either creates a child under the current target or reuses
 * the current target. Reuse lets consecutive aggregated frames with the same key collapse into one
 * node. postVisit climbs back up only when a child was created. Values, time and async counters
 * flow from source to target, and keepSelf and keepChildren control when time and async data are
 * added.
 */
package com.zendeno.core.calltree.async

import com.zendeno.core.calltree.CallTreeMapper
import com.zendeno.core.calltree.FilterProvider
import com.zendeno.core.config.aggregation.AggregationLevel
import com.zendeno.core.config.mapping.MethodMappingProvider
import com.zendeno.core.heap2.CallTreeNode2
import com.zendeno.core.heap2.FrameLocation
import com.zendeno.core.heap2.FrameType
import com.zendeno.core.util.NoOpVisitor
import com.zendeno.core.util.collections.ElementStack

internal class TreeAggregator(
    methodMappingProvider: MethodMappingProvider,
    filterProvider: FilterProvider,
    private val rootId: Long,
    private val aggregationLevel: AggregationLevel,
    private val callTreeMapper: CallTreeMapper = CallTreeMapper.NULL_MAPPER
) : AbstractCallTreeFilter<TreeAggregator>(methodMappingProvider, filterProvider) {

    fun buildTargetTree(sourceRoot: CallTreeNode2, keepChildren: Boolean, keepSelf: Boolean): CallTreeNode2 {
        val targetRoot = sourceRoot.createTree(0L, 0)
        sourceRoot.accept(object : NoOpVisitor<CallTreeNode2>() {
            var currentTarget = targetRoot
            // Holds one entry per visited non-root node, recording whether preVisit created a
            // target child. postVisit pops the matching entry and steps up to the parent only when
            // it is true.
            val createdChild = ElementStack<Boolean>()

            override fun preVisit(sourceTree: CallTreeNode2): Boolean {
                if (sourceTree == sourceRoot) return true

                var filtered = true
                var aggregated = false
                var newId = sourceTree.id
                var newLine = sourceTree.lineNumber
                // The node whose id equals rootId keeps its id and line and is never aggregated.
                if (newId != rootId) {
                    val methodDesc = findMethodDesc(sourceTree)
                    val classDesc = methodDesc?.classDesc
                    if (classDesc != null && !FrameType.isResolved(classDesc.kind)) {
                        aggregated = true
                        newLine = 0
                        if (aggregationLevel == AggregationLevel.CLASS) {
                            newId = classDesc.classId
                        } else if (aggregationLevel == AggregationLevel.PACKAGE) {
                            newId = classDesc.packageId
                        } else {
                            // At other levels, unresolved frames of kind NONE are left unfiltered:
                            // they get no node of their own and merge into the current target.
                            // Other unresolved frames fold to their class id.
                            if (classDesc.kind == FrameType.NONE) {
                                filtered = false
                            } else {
                                newId = classDesc.classId
                            }
                        }
                    }
                }

                // Aggregated nodes reuse the current target when it already has the same id and line
                val created = if (filtered) !aggregated || currentTarget.id != newId || currentTarget.lineNumber != newLine else false

                createdChild.push(created)
                if (created) {
                    currentTarget = currentTarget.createChild(FrameLocation(newId, newLine), CallTreeNode2.DEFAULT)
                }
                currentTarget.mergeValues(sourceTree)
                callTreeMapper.map(sourceTree, currentTarget)
                val valCurrentTarget = currentTarget
                // Time and async data are added for a newly created node. For a reused node they
                // are added only when keepSelf and keepChildren are both off. For example, two
                // consecutive CLASS-aggregated frames of one class then give a single target whose
                // time is the sum of both.
                if ((!keepSelf && !keepChildren && filtered) || created) {
                    if (sourceTree is AsyncTree && valCurrentTarget is AsyncTree) {
                        if (sourceTree.isSuspendedMarked) {
                            valCurrentTarget.isSuspendedMarked = true
                        }
                        if (sourceTree.asyncSize > 0) {
                            // The first async contribution also adds the target's existing time as
                            // async time; this happens before sourceTree.time is added below.
                            if (!valCurrentTarget.isAsyncMarked) {
                                valCurrentTarget.isAsyncMarked = true
                                valCurrentTarget.addAsyncTime(currentTarget.time)
                            }
                            valCurrentTarget.addAsyncSize(sourceTree.asyncSize)
                        } else if (valCurrentTarget.isAsyncMarked) {
                            valCurrentTarget.addAsyncTime(sourceTree.time)
                        }
                        valCurrentTarget.addAsyncCount(sourceTree.asyncCount)
                    }
                    valCurrentTarget.time += sourceTree.time
                }
                // value and asyncTime are added only for new nodes, so a reused aggregated node
                // keeps those from its first source frame.
                if (created) {
                    if (sourceTree is AsyncTree && valCurrentTarget is AsyncTree) {
                        valCurrentTarget.addAsyncTime(sourceTree.asyncTime)
                    }
                    valCurrentTarget.value += sourceTree.value
                }
                return true
            }

            override fun postVisit(sourceTree: CallTreeNode2) {
                if (sourceTree == sourceRoot) return
                if (createdChild.pop()) {
                    // When the target has no parent, currentTarget stays where it is.
                    currentTarget = currentTarget.parent ?: return
                }
            }
        })
        return targetRoot
    }
}
