/*
 * Re-expresses the holder ids of a list of merged-tree nodes in terms of a target node's
 * references, so that afterwards each node keeps only ids the target also references. mergeAll
 * takes a shortcut in three cases: the target has a single reference, a transitive strategy merges
 * one node, or an ancestor has a count of one. Otherwise it walks each node up its parent chain,
 * and at every level subclasses translate the current id set through mergeBatch into a fresh set
 * from newAccumulator. countSteps and percentPerStep split the progress bar between the subclass's
 * collection phase and this walk.
 */
package com.zendeno.core.e.aggregate;

import it.unimi.dsi.fastutil.ints.IntIterator;
import it.unimi.dsi.fastutil.ints.IntSet;
import com.zendeno.core.engine.AbstractHeapAnalysis;
import com.zendeno.core.heap2.ReferenceType;
import com.zendeno.core.events.ProgressState;
import com.zendeno.core.util.intset.HashIntSet;
import com.zendeno.core.util.intset.IntSetIo;

import java.io.IOException;
import java.util.List;
import java.util.function.Consumer;

public abstract class AbstractMergeStrategy<T extends IntSet> {
	protected final AbstractHeapAnalysis session;

	public AbstractMergeStrategy(AbstractHeapAnalysis session) {
		this.session = session;
	}

	protected void mergeAll(List<Node> references, Node rootToMerge) throws IOException {
		if (rootToMerge.getReferences().size() == 1 || isTransitive() && references.size() == 1)
			references.forEach(holder -> holder.mergeInto(rootToMerge));
		else {
			Node uniqueMatch = findUniqueMatch(rootToMerge);
			if (uniqueMatch != null) {
				references.forEach(x -> x.mergeInto(uniqueMatch));
				return;
			}
			
			// Progress is split in two: the first percentPerStep points belong to the subclass's
			// collection phase, and the rest are spread over every child-to-parent step of every
			// node. For example, countSteps 3 gives 25 reserved points and 75 spread over 3 ×
			// references.size() steps.
			int percentPerStep = percentPerStep(rootToMerge);
			int restOfWork = 100 - percentPerStep;
			int numSteps = countSteps(rootToMerge) * references.size();
			// Keeps the progress formula from dividing by zero when no steps are counted.
			if (numSteps == 0)
				numSteps = 1;
			long done = 0;
			
			// The target's references are the filter applied once a node's walk has reached the
			// root.
			try (HashIntSet markSet = new HashIntSet(rootToMerge.getReferences().size())) {
				markSet.addAll(rootToMerge.getReferences());
				
				for (Node holder : references) {
					IntSet prev = holder.getHolders();
					T newSet = null;
					
					try {
						Node child = holder;
						// A GC-root node starts its walk one level up.
						if (child.getType().isGcRoot())
							child = child.getParent();
						while (!child.isRoot()) {
							Node parent = child.getParent();
							// Recursive class aggregates are jumped over, so a step goes from the
							// child straight to that node's parent; countSteps skips them the same
							// way, so the step totals match.
							if (parent.getType() == ReferenceType.AGGREGATED_CLASS_RECURSIVE)
								parent = parent.getParent();
							session.updateProgress(ProgressState.COLLECTING_DATA, percentPerStep + (++done) * restOfWork / numSteps);
							newSet = newAccumulator();
							mergeBatch(prev, child, parent, newSet);
							
							// The previous set is closed unless it is the node's own holder set,
							// which is never closed here.
							releaseSet(holder, prev);
							prev = newSet;
							
							child = parent;
						}
	
						// The node's ids are replaced by those ids in the final set that the
						// target also references.
						holder.reset();
						for (IntIterator it = prev.intIterator(); it.hasNext();) {
							int id = it.nextInt();
							if (markSet.contains(id))
								holder.add(id);
						}
					} finally {
						// Closes the last accumulator even on failure. prev is released separately
						// only when it differs from newSet, for example when mergeBatch threw
						// after newSet was created.
						IntSetIo.closeQuietly(newSet);
						
						if (prev != newSet)
							releaseSet(holder, prev);
					}
				}
			}
		}
	}

	private static void releaseSet(Node holder, IntSet set) {
		if (set != holder.getHolders())
			IntSetIo.closeQuietly(set);
	}

	/**
	 * Climbs from the target towards the root and returns the first node, the target included,
	 * whose count is 1, or null if none is found before the root.
	 */
	private static Node findUniqueMatch(Node rootToMerge) {
		Node parent = rootToMerge;
		while (!parent.isRoot()) {
			if (parent.getCount() == 1)
				return parent;
			parent = parent.getParent();
		}
		
		return null;
	}

	protected static int percentPerStep(Node rootToMerge) {
		return 100 / (countSteps(rootToMerge) + 1);
	}
	
	/**
	 * Counts the steps starting at 1 and adding one per level, so target → a → root gives 3.
	 * Returns 0 when the target is the root, has a single reference, or has an ancestor with count
	 * 1.
	 */
	private static int countSteps(Node rootToMerge) {
		Node parent;
		if (!rootToMerge.isRoot() && rootToMerge.getReferences().size() != 1 && findUniqueMatch(rootToMerge) == null) {
			int steps = 1;
			parent = rootToMerge;
			while (!parent.isRoot()) {
				parent = parent.getParent();
				if (parent.getType() == ReferenceType.AGGREGATED_CLASS_RECURSIVE)
					parent = parent.getParent();
				++steps;
			}
			return steps;
		} else {
			return 0;
		}
	}

	protected abstract void mergeBatch(IntSet holders, Node child, Node parent, T results) throws IOException;
	
	protected abstract T newAccumulator();

	protected abstract boolean isTransitive();

	/**
	 * Resets a node and then commits it.
	 */
	protected static final Consumer<Node> resetNode = node -> {
		node.reset();
		node.commit();
	};
}
