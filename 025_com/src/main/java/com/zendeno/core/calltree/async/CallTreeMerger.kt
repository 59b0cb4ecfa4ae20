package com.zendeno.core.calltree.async

import com.zendeno.agent.util.collections.NodeStack
import com.zendeno.core.calltree.FilterProvider
import com.zendeno.core.jfr.mapping.MethodMappingProvider
import com.zendeno.core.tree.CallTree
import com.zendeno.core.util.TreeVisitor

// Builds a merged copy of a call tree in which child nodes that map to the same key are combined.

class CallTreeMerger(methodMappingProvider: MethodMappingProvider, filterProvider: FilterProvider) : CallTreeTransformer<CallTreeHotspotBuilder>(methodMappingProvider, filterProvider) {

	// Copies the root of the source tree and merges all of its descendants below that copy
	fun merge(sourceTree: CallTree): CallTree {
		// The copy keeps the source root's id and line number, so the merged tree stands for the
		// same root node.
		val mergedTree = sourceTree.copyEmpty(sourceTree.id, sourceTree.lineNumber)

		mergedTree.copyAttributes(sourceTree)
		sourceTree.accept(MergeVisitor(mergedTree, this))

		return mergedTree
	}

	// Visitor that merges the visited nodes into the provided tree
	class MergeVisitor(private val mergedTree: CallTree, private val merger: CallTreeMerger): TreeVisitor() {
		/**
		 * Holds the parent of each entered node so leave() can restore it; one push per visit
		 * keeps push and pop balanced.
		 */
		private val childStack = NodeStack<CallTree>()
		private var current = mergedTree
		private var first = true

		fun visit(tree: CallTree): Boolean {
			if (first) {
				// The root is pushed too, so its postVisit pops back to the merged root instead of
				// underflowing the stack.
				childStack.push(current)

				// The first visited node is the source root, which the merged tree already stands for
				first = false
			}
			else {
				// Descend into the child with the same key, creating it if needed, and merge the node into it
				val childKey = merger.pairOf(tree)
				childStack.push(current)
				current = current.getOrAddChild(childKey, CallTree.DEFAULT)
				// Absorbing after descending means siblings with the same key accumulate into one
				// shared child.
				current.absorb(tree)
			}

			return true
		}

		fun leave(tree: CallTree) {
			current = childStack.pop()
		}

		public override fun preVisit(o: Any): Boolean {
			return visit(o as CallTree)
		}

		public override fun postVisit(o: Any) {
			leave(o as CallTree)
		}
	}
}
