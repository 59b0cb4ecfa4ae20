package com.zendeno.core.e.aggregate;

import com.zendeno.core.engine.DataPool;
import com.zendeno.core.util.filecollection.BlockStore;

import java.io.IOException;

/**
 * The root of a merged reference tree over the objects of a data set. The data set keeps the tree
 * and closes it when it is replaced or dropped.
 */
public class MergedTree extends Node implements AutoCloseable {

	public enum MergeType {
		INCOMING, OUTGOING, DOMINATOR, DOMINATOR_FROM_ROOT
	}

	private final BlockStore store;
	private final DataPool group;
	private final MergeType mergeType;
	private final boolean transitive;
	private final boolean useRetainedSize;

	public MergedTree(BlockStore store, DataPool group, MergeType mergeType, boolean transitive, boolean useRetainedSize) {
		super(null, null, 0, 0, 0);
		this.store = store;
		this.group = group;
		this.mergeType = mergeType;
		this.transitive = transitive;
		this.useRetainedSize = useRetainedSize;
		setIds(group.getObjects());
	}

	public MergeType getMergeType() {
		return mergeType;
	}

	public boolean isTransitive() {
		return transitive;
	}

	/**
	 * Whether instances are grouped by the last id of their class (retained size mode) instead of
	 * the class id.
	 */
	public boolean isUseRetainedSize() {
		return useRetainedSize;
	}

	public DataPool getGroup() {
		return group;
	}

	public BlockStore getStore() {
		return store;
	}

	@Override
	public void close() throws IOException {
		setClosed(true);
		store.close();
	}
}
