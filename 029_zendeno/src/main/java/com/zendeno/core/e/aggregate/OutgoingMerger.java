/*
 * Shared driver for outgoing merges. buildOutgoing resets the session's collection types and
 * creates a MergedTree over the data set at the given index. The tree is registered as an
 * auxiliary closeable of that set and filled through the subclass's mergeOutgoing. mergeNode
 * expands a single node the same way, but only when it has no merged nodes yet.
 */
package com.zendeno.core.e.aggregate;

import it.unimi.dsi.fastutil.ints.IntSet;
import com.zendeno.core.engine.AbstractHeapAnalysis;
import com.zendeno.core.engine.DataPool;
import com.zendeno.core.model.data.frame.OutgoingAggregate;
import com.zendeno.core.model.data.frame.ReferenceList;
import com.zendeno.core.util.filecollection.BlockStore;

import java.io.IOException;

abstract class OutgoingMerger {
	protected final AbstractHeapAnalysis session;

	public OutgoingMerger(AbstractHeapAnalysis session) {
		this.session = session;
	}
	
	public OutgoingAggregate buildOutgoing(int id, boolean useRetainedSize) throws IOException {
		session.getCollectionTypes().reset();
		
		BlockStore store = BlockStore.createTemp("jmo", true);
		DataPool group = session.getDataSetAtIndex(id);
		MergedTree tree = new MergedTree(store, group, MergedTree.MergeType.OUTGOING, isTransitive(), useRetainedSize);
		group.addAuxCloseable(tree);
		
		mergeOutgoing(tree.getReferences(), tree);
		
		return new OutgoingAggregate(tree.getMergedNodes());
	}
	
	public ReferenceList mergeNode(Node node) throws IOException {
		if (node.getMergedNodes() == null)
			mergeOutgoing(node.getReferences(), node);
		
		return new ReferenceList(node.getMergedNodes());
	}

	protected abstract boolean isTransitive();
	
	protected abstract void mergeOutgoing(IntSet group, Node root) throws IOException;
}
