/*
 * Entry points that turn request messages into merged-reference results. Each merge method casts
 * the message to its request type and picks a strategy. Dominator builders serve the dominator
 * views. Incoming and outgoing views use a transitive or a direct merger depending on the request,
 * and fall back to an empty aggregate when the session is not available. mergeFromNode expands one
 * node of an existing tree with the strategy matching the tree's merge type. mergeReferences
 * gathers the ids behind a set of nodes from one tree into a temporary data set.
 */
package com.zendeno.core.e.aggregate;

import it.unimi.dsi.fastutil.ints.IntIterator;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;
import com.zendeno.agent.io.ProfileSerializable;
import com.zendeno.core.messages.ReferenceMode;
import com.zendeno.core.model.comm.messages.MergedReferences;
import com.zendeno.core.model.comm.messages.NodeRequest;
import com.zendeno.core.model.comm.messages.ReferenceRequest;
import com.zendeno.core.analysis.aggregate.dominator.DominatorMergeStrategy;
import com.zendeno.core.analysis.aggregate.dominator.DominatorFrameBuilder;
import com.zendeno.core.engine.AbstractHeapAnalysis;
import com.zendeno.core.engine.DataPool;
import com.zendeno.core.events.ProgressState;
import com.zendeno.core.model.data.frame.DominatorFromRootResult;
import com.zendeno.core.model.data.frame.DominatorResult;
import com.zendeno.core.model.data.frame.IncomingAggregate;
import com.zendeno.core.model.data.frame.OutgoingAggregate;
import com.zendeno.core.model.data.frame.ReferenceList;
import com.zendeno.core.model.data.frame.ReferenceNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class MergedReferenceBuilder {

	/**
	 * The cast to ReferenceRequest throws ClassCastException for any other message type; the same
	 * holds for the other request-based methods.
	 */
	public static DominatorResult mergeIncomingReferences(AbstractHeapAnalysis session, ProfileSerializable message)
			throws IOException {
		ReferenceRequest request = (ReferenceRequest) message;
		
		return new DominatorMergeStrategy(session).buildTree(request.getId(), request.isUseRetainedSize());
	}

	public static DominatorFromRootResult mergeOutgoingReferences(AbstractHeapAnalysis session,
			ProfileSerializable message) throws IOException {
		ReferenceRequest request = (ReferenceRequest) message;
		
		return new DominatorFrameBuilder(session).buildContexts(request.getId(), request.isUseRetainedSize());
	}

	public static OutgoingAggregate mergeTransitiveOutgoing(AbstractHeapAnalysis session,
			ProfileSerializable message) throws IOException {
		ReferenceRequest request = (ReferenceRequest) message;

		// A transitive request proceeds without checking isAvailable; the direct merger runs only
		// when it is true.
		if (request.isTransitive())
			return new TransitiveOutgoingMerger(session).buildOutgoing(request.getId(), request.isUseRetainedSize());
		else if (session.isAvailable())
			return new DirectOutgoingMerger(session).buildOutgoing(request.getId(), request.isUseRetainedSize());
		else
			return new OutgoingAggregate(Collections.emptyList());
	}

	public static IncomingAggregate mergeTransitiveIncoming(AbstractHeapAnalysis session,
			ProfileSerializable message) throws IOException {
		ReferenceRequest request = (ReferenceRequest) message;

		if (request.isTransitive())
			return new IncomingAggregator(session).aggregateIncoming(request.getId(), request.isUseRetainedSize());
		
		if (session.isAvailable())
			return new IncomingMerger(session).buildIncoming(request.getId(), request.isUseRetainedSize());
		
		return new IncomingAggregate(Collections.emptyList());
	}

	/**
	 * The tree must still be open; a closed tree throws IllegalStateException before any merge
	 * starts.
	 */
	public static ReferenceList mergeFromNode(AbstractHeapAnalysis session, ProfileSerializable message)
			throws IOException {
		NodeRequest request = (NodeRequest) message;
		Node node = (Node) request.getNode();
		MergedTree tree = requireOpenRoot(node.getTree());
		
		switch (tree.getMergeType()) {
			case INCOMING:
				// Transitive incoming trees answer through IncomingAggregator.findUniqueMatch, and
				// direct ones through IncomingMerger.mergeNode.
				if (tree.isTransitive())
					return new IncomingAggregator(session).findUniqueMatch(node);
				else
					return new IncomingMerger(session).mergeNode(node);
				
			case OUTGOING:
				if (tree.isTransitive())
					return new TransitiveOutgoingMerger(session).mergeNode(node);
				else
					return new DirectOutgoingMerger(session).mergeNode(node);
				
			case DOMINATOR:
				return new DominatorMergeStrategy(session).getFrames(node);
			
			case DOMINATOR_FROM_ROOT:
				return new DominatorFrameBuilder(session).getFrames(node);

			default:
				throw new UnsupportedOperationException("unknown type " + tree.getMergeType());
		}
	}
	
	/**
	 * An empty request returns an empty temporary data set without checking any tree.
	 */
	public static DataPool mergeReferences(AbstractHeapAnalysis session, MergedReferences refs) throws IOException {
		if (refs.getReferences().isEmpty())
			return session.createTempDataSet(false);
		
		List<Node> references = new ArrayList<>(refs.getReferences().size());
		MergedTree root = null;
		
		for (ReferenceNode reference : refs.getReferences()) {
			Node node = (Node) reference;
			MergedTree tree = node.getTree();
			
			// Every node must come from the same MergedTree; a node from a second tree raises
			// IllegalArgumentException.
			if (root == null)
				root = tree;
			else if (root != tree)
				throw new IllegalArgumentException("merged references must be from the same tree");
			references.add(node);
		}
		
		requireOpenRoot(root);
		return mergeByMode(session, root, references, refs.getMode());
	}

	private static DataPool mergeByMode(AbstractHeapAnalysis session, MergedTree root, List<Node> references,
			ReferenceMode mode) throws IOException {
		DataPool result;
		
		// UNREFERENCED returns the tree's ids that none of the selected nodes references. For
		// example, ids {1,2,3} with node references {2} give {1,3}.
		if (mode == ReferenceMode.UNREFERENCED) {
			IntSet marked = new IntOpenHashSet();
			for (Node r : references)
				marked.addAll(r.getReferences());
			
			result = session.createTempDataSet(false);
			
			int size = root.getIds().size();
			long done = 0;
			for (IntIterator iterator = root.getIds().iterator(); iterator.hasNext();) {
				// done is a long, so done * 100 cannot overflow an int for large id sets. When
				// size is 0 the loop body never runs, so there is no division by zero.
				session.updateProgress(ProgressState.COLLECTING_DATA, (++done) * 100 / size);
				
				int refValue = iterator.nextInt();
				if (!marked.contains(refValue))
					result.addInfo(session.getRecord(refValue), refValue);
			}
		} else {
			// Other modes copy the selected nodes' sets in order; the flag passed to
			// createTempDataSet is true when more than one node is merged.
			result = session.createTempDataSet(references.size() > 1);
			List<IntSet> toMerge = collectHolders(references, mode);
			
			// The total across all sets is the progress denominator, so an id present in two sets
			// is counted once per set.
			int size = toMerge.stream().mapToInt(Collection::size).sum();
			long done = 0;
			for (IntSet merged : toMerge) {
				for (IntIterator iterator = merged.intIterator(); iterator.hasNext();) {
					session.updateProgress(ProgressState.COLLECTING_DATA, (++done) * 100 / size);
					
					int refValue = iterator.nextInt();
					result.addInfo(session.getRecord(refValue), refValue);
				}
			}
		}
		return result;
	}

	/**
	 * HOLDERS takes each node's holder set and every other mode its reference set; null sets are
	 * skipped.
	 */
	private static List<IntSet> collectHolders(List<Node> references, ReferenceMode mode) {
		List<IntSet> toMerge = new ArrayList<>();

		for (Node r : references) {
			IntSet holders;
			if (mode == ReferenceMode.HOLDERS)
				holders = r.getHolders();
			else
				holders = r.getReferences();
			
			if (holders != null)
				toMerge.add(holders);
		}
		return toMerge;
	}
	
	/**
	 * Rejects a missing tree with IllegalArgumentException and a closed one with
	 * IllegalStateException.
	 */
	private static MergedTree requireOpenRoot(MergedTree root) {
		if (root == null)
			throw new IllegalArgumentException("no merged reference root found");
		if (root.isClosed())
			throw new IllegalStateException("merged tree is already closed");
		
		return root;
	}
}
