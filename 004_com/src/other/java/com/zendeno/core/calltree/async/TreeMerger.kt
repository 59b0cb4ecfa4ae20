/*
 * Copies a call tree by walking it depth-first and rebuilding each node under the copy, using
 * createTreeKey for the child keys. A stack of target nodes tracks the current parent. preVisit
 * pushes that parent and descends into a child created for the visited node, and postVisit pops
 * back to it.
 */
package com.zendeno.core.calltree.async

import com.zendeno.agent.util.collections.ObjectStack
import com.zendeno.core.calltree.FilterProvider
import com.zendeno.core.config.mapping.MethodMappingProvider
import com.zendeno.core.events.CallTree
import com.zendeno.core.util.NoOpVisitor

internal class TreeMerger(methodMappingProvider: MethodMappingProvider, filterProvider: FilterProvider)
    : AbstractCallTreeFilter<HotspotTreeBuilder>(methodMappingProvider, filterProvider) {

    /**
     * Builds a merged copy of [sourceTree] and returns its root.
     */
    fun mergeTree(sourceTree: CallTree): CallTree {
        val mergedTree = sourceTree.createTree(sourceTree.id, sourceTree.lineNumber)
        mergedTree.copyValuesFrom(sourceTree)
        sourceTree.accept(object : NoOpVisitor<CallTree>() {
            private val stack: ObjectStack<CallTree> = ObjectStack<CallTree>()
            private var current = mergedTree
            private var first = true

            override fun preVisit(tree: CallTree): Boolean {
                // The first visited node is the source root, which mergedTree already represents.
                // Only the current node is pushed here, so pushes and pops stay balanced.
                if (first) {
                    stack.push(current)
                    first = false
                } else {
                    stack.push(current)
                    current = current.createChild(createTreeKey(tree), CallTree.DEFAULT)
                    current.mergeFrom(tree)
                }
                return true
            }

            override fun postVisit(tree: CallTree) {
                current = stack.pop()
            }
        })
        return mergedTree
    }
}
