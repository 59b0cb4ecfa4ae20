package com.zendeno.frontend.graph

import com.zendeno.agent.util.collections.ObjectStack
import com.zendeno.core.config.params.AggregationLevel
import com.zendeno.core.config.params.CallGraphParameters
import com.zendeno.core.config.params.ViewParameters
import com.zendeno.core.heap2.CallTreeNode2
import com.zendeno.core.heap2.FrameLocation
import com.zendeno.core.heap2.FrameType
import com.zendeno.core.heap2.FrameRef
import com.zendeno.core.util.NoOpVisitor
import com.zendeno.core.util.collections.maps.LongKeyMap
import com.zendeno.frontend.views.shared.calltree2.config.RemoveConfig
import com.zendeno.integrations.data.MethodEdge
import com.zendeno.integrations.data.MethodNode
import gnu.trove.map.hash.TLongObjectHashMap

/** If set, [collapseRecursion] leaves the bridge nodes in the tree. */
private val keepInterfaceBridges = java.lang.Boolean.getBoolean("zendeno.graphKeepInterfaceBridges")
/**
 * When set, recursive occurrences contribute neither hits nor value, and only SYNTHETIC_NODE and
 * TRUNCATED_TRACES nodes are removed by collapseTree.
 */
private val keepSplitting = java.lang.Boolean.getBoolean("zendeno.graphKeepSplitting")

/**
 * Builds a [FilteredMethodGraph] from the call tree.
 */
fun buildGraph(late : Boolean,
               lineNodes : Boolean,
               methods : LongKeyMap<FrameRef>?,
               subtreeLate : Boolean,
               selectedIds : Set<Long>?,
               removeConfig : RemoveConfig,
               parameters : ViewParameters<*>,
               originalTree : CallTreeNode2) : FilteredMethodGraph {

	// Without method descriptors no node can be resolved, so an empty graph is returned around the
	// unchanged tree.
	if (methods == null) {
		return FilteredMethodGraph(emptyList(), emptyList(), TLongObjectHashMap(),
				selectedIds, removeConfig, parameters, originalTree)
	}

	// Merge bridge nodes into their children before the tree is collapsed.
	if (subtreeLate && (parameters as? CallGraphParameters)?.aggregationLevel() == AggregationLevel.METHOD)
		collapseRecursion(originalTree, methods)

	// Runs after collapseRecursion so that nodes moved by the merge are reset too.
	clearTreeState(originalTree, subtreeLate)

	// Merging a child into a parent of the same method only happens at class or package level,
	// where distinct methods share an id.
	val root = collapseTree(originalTree, methods, parameters.aggregationLevel() != AggregationLevel.METHOD)

	fun nodeSamples(node: CallTreeNode2): Values {
		val value = node.value
		val hits = node.hitCount()
		// Don't include the value if there is another occurrence of this method above us. If keepSplitting is set,
		// the hits are dropped as well.
		var parent = node.parent()
		// Stops below root, so the collapsed root itself never counts as an enclosing occurrence.
		while (parent != root) {
			if (parent?.methodId() == node.methodId())
				// Only the outermost occurrence adds its value, so recursion is not counted twice
				// in the node total.
				return Values(if (keepSplitting) 0 else hits, 0)
			parent = parent?.parent()
		}
		return Values(hits, value)
	}

	/**
	 * Valid edges are those that connect different methods. The value of a recursive call is not included in
	 * totals; its hits are dropped as well if [keepSplitting] is set.
	 */
	fun edgeSamples(node : CallTreeNode2) : Values {
		val weight = node.value
		val hitCount = node.hitCount()
		val parent = node.parent()
		// Find an enclosing call of the same method that has the same caller method as this node.
		var caller = node.parent()
		// Stops once caller is a direct child of root, since its parent then has no method to
		// compare.
		while (caller != null && caller.parent() != root) {
			if (caller.methodId() == node.methodId()) {
				// The call is recursive for this edge only if the same caller-to-callee pair
				// already encloses it; other edges into the method still get the value.
				if (parent?.methodId() == caller.parent()?.methodId())
					return Values(if (keepSplitting) 0 else hitCount, 0)
			}
			caller = caller.parent()
		}
		return Values(hitCount, weight)
	}

	val nodeMap = TLongObjectHashMap<MethodNode<FrameRef>>()
	val edgeMap = HashMap<MethodEdge<FrameRef>, MethodEdge<FrameRef>>()
	root.visit(object : NoOpVisitor<CallTreeNode2>() {
		override fun preVisit(tree: CallTreeNode2): Boolean {
			if (tree != root) {
				val parent = tree.parent()
				val method = methods.get(tree.methodId())
				var lineNumber = if (lineNodes) tree.lineNumber else 0.toShort()

				val node = if (method == null) null else
					nodeMap.getOrPut(method.id()) { MethodNode(method) }
				if (node != null) {
					val (hitCount, totalWeight) = nodeSamples(tree)
					node.value += totalWeight
					node.count += hitCount
					// Self value is added for every occurrence, recursive or not, since self time
					// never overlaps.
					node.selfValue += tree.value - tree.childValue()
				}

				// Children of root have no incoming edge because root is not a graph node.
				if (parent != null && parent != root) {
					val parentData = methods.get(parent.methodId())
					if (parentData != null && node != null) {
						val parentNode = nodeMap.getOrPut(parentData.id()) { MethodNode(parentData) }
						var edge = MethodEdge(parentNode, node, lineNumber)
						// Edges that are equal as keys are merged, so the first instance collects
						// all counts.
						edge = edgeMap.getOrPut(edge) { edge }
						val(edgeHitCount, edgeTotalWeight) = edgeSamples(tree)
						edge.count += edgeHitCount
						edge.value += edgeTotalWeight
					}
				}
			}
			return true
		}
	})
	val graph = FilteredMethodGraph(nodeMap.valueCollection().toList(), edgeMap.values.toList(), nodeMap, selectedIds, removeConfig, parameters, root)
	graph.postProcessCreation()
	return graph
}

/**
 * Merges a node whose class is a bridge candidate into its only child if the child calls a method with the same
 * name and signature, has the same hit count and carries about the same value.
 */
private fun collapseRecursion(rootTree: CallTreeNode2, methods: LongKeyMap<FrameRef>) {
	if (keepInterfaceBridges)
		return

	val toMerge = ArrayList<Pair<CallTreeNode2, CallTreeNode2>>()
	// Find places where we can collapse the bridge nodes. The merging is done after the walk.
	rootTree.visit(object : NoOpVisitor<CallTreeNode2>() {
		override fun postVisitShouldRemove(tree: CallTreeNode2): Boolean {
			val parent = tree.parent() ?: return false

			val desc = methods.get(tree.methodId()) ?: return false
			val classDesc = desc.classDesc() ?: return false
			if (!classDesc.isBridgeCandidate()) return false

			// Only a single-child node is taken as a pure pass-through.
			if (tree.childCount != 1) return false
			val child: CallTreeNode2 = tree.getChildAt(0)

			if (child.hitCount() != tree.hitCount()) return false

			// The child must carry more than 95% of the value, unless both values are below 5000.
			if ((child.value >= 5000 || tree.value >= 5000) && child.value <= 0.95 * tree.value) return false

			val childDesc = methods.get(child.methodId()) ?: return false
			if (childDesc.methodName != desc.methodName || childDesc.methodSignature != desc.methodSignature) return false

			// The child takes over the call site line of the bridge node so that edges from the
			// parent keep that line.
			child.setLineNumber(parent.lineNumber)
			toMerge.add(Pair(parent, child))
			// Returning true removes the bridge from its parent; the child is moved up afterwards
			// so the walk never sees the tree change.
			return true
		}
	})
	// Now do the actual work.
	for (pair in toMerge) {
		val parent = pair.first
		val child = pair.second
		// A child of the same method and line may already sit under the parent, and in that case
		// the two are merged.
		val existing = parent.findChild(FrameLocation(child.methodId(), CallTreeNode2.lineKey(child.lineNumber)))
		if (existing == null) {
			parent.addChild(child)
		} else {
			parent.mergeChild(child, true, CallTreeNode2.DEFAULT_MERGE_MODE)
		}
	}
}

/**
 * Removes synthetic nodes from the graph.
 */
private fun collapseTree(tree: CallTreeNode2, methods: LongKeyMap<FrameRef>,
                         mergeSameMethod: Boolean): CallTreeNode2 {
	// Check if changes are needed first.
	if (!hasSyntheticDescendant(tree, methods))
		return tree

	// Copy the tree into a new root, leaving out all synthetic nodes.
	val mergedTree = tree.createNode(tree.methodId(), tree.lineNumber)
	mergedTree.copyValuesFrom(tree)
	tree.visit(object : NoOpVisitor<CallTreeNode2>() {
		// Holds the destination node for each level so that postVisit can return to it when
		// leaving a subtree.
		private val stack = ObjectStack<CallTreeNode2>()
		private var currentDestinationTree = mergedTree
		private var start : Boolean = true

		override fun preVisit(tree: CallTreeNode2): Boolean {
			stack.push(currentDestinationTree)
			// The source root is already copied into mergedTree, so it is skipped here.
			if (start) {
				start = false
			} else if (!isSyntheticOrTruncated(tree, methods)) {
				if (mergeSameMethod && currentDestinationTree.methodId() == tree.methodId()) {
					currentDestinationTree.addValues(tree)
					return true  // continue recursing without updating currentDestinationTree -- no new node is created
				}
				currentDestinationTree = currentDestinationTree.mergeChild(tree, false, CallTreeNode2.DEFAULT_MERGE_MODE)
			}
			return true
		}

		override fun postVisit(tree: CallTreeNode2) {
			currentDestinationTree = stack.pop()
		}
	})

	return mergedTree
}

/**
 * Checks whether the tree contains a synthetic node.
 */
private fun hasSyntheticDescendant(tree: CallTreeNode2, methods: LongKeyMap<FrameRef>) : Boolean {
	var result = false
	tree.visit(object : NoOpVisitor<CallTreeNode2>() {
		override fun preVisit(tree: CallTreeNode2): Boolean {
			if (isSyntheticOrTruncated(tree, methods)) {
				result = true
			}
			// Returning false stops the descent once a match is found.
			return !result
		}
	})
	return result
}

private fun isSyntheticOrTruncated(tree: CallTreeNode2, methods: LongKeyMap<FrameRef>) : Boolean {
	// Methods without a descriptor are never treated as synthetic.
	val desc = methods.get(tree.methodId()) ?: return false
	val kind = desc.classDesc()?.kind()
	return if (keepSplitting) {
		kind == FrameType.SYNTHETIC_NODE || kind == FrameType.TRUNCATED_TRACES
	} else {
		FrameType.isSynthetic(kind)
	}
}

/**
 * Resets the state of every node in the tree and clears their extra node lists.
 */
fun clearTreeState (sourceTree : CallTreeNode2, subtreeLate: Boolean) {
	sourceTree.visit(object : NoOpVisitor<CallTreeNode2>() {
		override fun postVisit(tree: CallTreeNode2) {
			// Flags stay set when subtreeLate is on.
			if (!subtreeLate)
				tree.setFlags(0)

			(tree).state()?.reset()

			val children = tree.extraNodes()
			if (children != null && children.isNotEmpty())
				children.clear()
		}
	})
}
