/*
 * Chooses which of two async trees a caller gets: callTree always returns the plain tree from the
 * base result, while createRoot goes through resolve, which may merge synthetic nodes first.
 */
package com.zendeno.core.calltree.async

import com.zendeno.core.tree.CallNode
import com.zendeno.core.tree.CallTree
import com.zendeno.core.tree.CallTreeNode

// Build result that returns either the call tree or the cumulated tree, optionally with synthetic nodes merged.
internal class AsyncTreeView (
		callTree: AsyncTree,
		private val cumulatedTree: AsyncTree,
		totalCount: Int,
		valid: Boolean,
		hasParents: Boolean,
		private val syntheticMethodDesc: CallNode,
		private val keepSynthetic: Boolean,
		private val skipSynthetic: Boolean
): AsyncCallTreeBuilder.AsyncBuildResult(callTree, totalCount, valid, hasParents) {

	/**
	 * Uses super because callTree is overridden to return this property; calling the override here
	 * would recurse.
	 */
	val asAsyncTree: AsyncTree
		get() = super.callTree() as AsyncTree

	/**
	 * Merges only when exact is false and skipSynthetic is set; otherwise the stored tree is
	 * returned as is.
	 */
	fun resolve(cumulated: Boolean, exact: Boolean): AsyncTree =
			if (cumulated) {
				if (!exact && skipSynthetic) TreeMerger.mergeSynthetic(cumulatedTree, true, syntheticMethodDesc.methodId(), keepSynthetic)
				else cumulatedTree
			} else {
				if (!exact && skipSynthetic) TreeMerger.mergeSynthetic(asAsyncTree, false, syntheticMethodDesc.methodId(), keepSynthetic)
				else asAsyncTree
			}

	override fun callTree(): CallTree = asAsyncTree

	override fun createRoot(cumulated: Boolean, exact: Boolean): CallTreeNode = resolve(cumulated, exact)
}
