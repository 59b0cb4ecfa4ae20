package com.zendeno.core.e.aggregate;

import it.unimi.dsi.fastutil.ints.IntCollection;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;
import com.zendeno.core.engine.AbstractHeapAnalysis;
import com.zendeno.core.heap2.NamedReference;
import com.zendeno.core.heap2.ReferenceType;
import com.zendeno.core.model.data.frame.ReferenceNode;
import com.zendeno.core.model.frame.StackFrame;

import java.util.List;

/**
 * A node of a merged reference tree; the top node is the {@link MergedTree}. A node stands for its
 * own objects (the holders in incoming trees, the referenced objects in outgoing trees) and for the
 * objects of the tree's group that lead to it (its references). A node equals every frame with the
 * same type, key, end key and depth, so it can be looked up with a {@link ReferenceSink}.
 */
public class Node implements StackFrame, ReferenceNode {

	protected Node parent;
	private final ReferenceType type;
	private final long key;
	private final long endKey;
	private final int depth;
	private List<Node> children;
	private IntSet ids;
	private IntSet references;
	private int ownerRoot;
	private boolean transitive;
	private boolean merged;
	private boolean closed;

	public Node(Node parent, ReferenceType type, long key, long endKey, int depth) {
		this.parent = parent;
		this.type = type;
		this.key = key;
		this.endKey = endKey;
		this.depth = depth;
	}

	public ReferenceType getType() {
		return type;
	}

	@Override
	public ReferenceType getStyleSource() {
		return type;
	}

	@Override
	public long getStartTime() {
		return key;
	}

	@Override
	public long getEndTime() {
		return endKey;
	}

	@Override
	public int getDepth() {
		return depth;
	}

	public Node getParent() {
		return parent;
	}

	public void setParent(Node parent) {
		this.parent = parent;
	}

	public boolean isRoot() {
		return parent == null;
	}

	/**
	 * Walks up the parent chain to the tree, or returns null for a node that is in no tree.
	 */
	public MergedTree getTree() {
		Node node = this;
		while (node.parent != null)
			node = node.parent;
		return node instanceof MergedTree ? (MergedTree) node : null;
	}

	public List<Node> getChildren() {
		return children;
	}

	/**
	 * Adopts the children: they are re-parented to this node.
	 */
	public void setChildren(List<Node> children) {
		if (children != null) {
			for (Node child : children)
				child.parent = this;
		}
		this.children = children;
	}

	public boolean hasChildren() {
		return children != null && !children.isEmpty();
	}

	/**
	 * The merged child nodes, null until the node has been merged.
	 */
	public List<Node> getMergedNodes() {
		return children;
	}

	public List<Node> getResult() {
		return children;
	}

	/**
	 * Places this node under the given parent without making it one of the parent's children.
	 */
	public void linkTo(Node parent) {
		this.parent = parent;
	}

	/**
	 * Opens the node for merging again.
	 */
	public void open() {
		closed = false;
	}

	/**
	 * Ends collecting into the node: the spare room of its sets is given back.
	 */
	public void release() {
		finish();
	}

	// -- own objects

	public IntSet getIds() {
		return ids;
	}

	public IntSet getHolders() {
		return ids;
	}

	public IntSet getObjectIds() {
		return ids;
	}

	/**
	 * The own objects start as a copy of the given ones.
	 */
	public void setIds(IntCollection ids) {
		this.ids = new IntOpenHashSet(ids);
	}

	public void setObjectIds(IntCollection ids) {
		this.ids = new IntOpenHashSet(ids);
	}

	/**
	 * Replaces the own objects by their final set (the collected set converted to a compact one).
	 */
	public void setInstances(IntSet instances) {
		this.ids = instances;
	}

	/**
	 * @return whether the object was new for this node
	 */
	public boolean addId(int id) {
		return own().add(id);
	}

	public boolean tryAdd(int id) {
		return own().add(id);
	}

	public boolean addInstance(int id) {
		return own().add(id);
	}

	public boolean addMember(int id) {
		return own().add(id);
	}

	public void addIds(IntCollection newIds) {
		own().addAll(newIds);
	}

	private IntSet own() {
		populate();
		return ids;
	}

	public int getCount() {
		return ids == null ? 0 : ids.size();
	}

	// -- references: the objects of the group that lead to this node

	public IntSet getReferences() {
		return references != null ? references : ids;
	}

	public void setReferences(IntSet references) {
		this.references = references;
	}

	public void add(int id) {
		references.add(id);
	}

	public void addRoot(int id) {
		if (references == null)
			references = new IntOpenHashSet();
		references.add(id);
	}

	public void markHit(int origin) {
		addRoot(origin);
	}

	/**
	 * All objects of the given node lead to this node.
	 */
	public void mergeInto(Node node) {
		references = node.getReferences();
	}

	// -- life cycle of the sets

	/**
	 * Starts a new reference set.
	 */
	public void reset() {
		references = new IntOpenHashSet();
	}

	/**
	 * Own objects are collected apart from the references (holders of an incoming node).
	 */
	public void commit() {
		ids = new IntOpenHashSet();
	}

	/**
	 * Own objects are the references of the node (outgoing nodes).
	 */
	public void prepare() {
		ids = references;
	}

	/**
	 * Creates the set of own objects if there is none yet.
	 */
	public void populate() {
		if (ids == null)
			ids = new IntOpenHashSet();
	}

	/**
	 * The sets are complete: they are trimmed to their size.
	 */
	public void finish() {
		if (ids instanceof IntOpenHashSet)
			((IntOpenHashSet) ids).trim();
		if (references instanceof IntOpenHashSet && references != ids)
			((IntOpenHashSet) references).trim();
	}

	// -- flags

	public void markTransitive() {
		transitive = true;
	}

	/**
	 * A transitive node still has to collect the referrers of its class transitively.
	 */
	public boolean isPending() {
		return transitive;
	}

	public boolean isShared() {
		return type == ReferenceType.AGGREGATED_CLASS_RECURSIVE;
	}

	public void markMerged(boolean merged) {
		this.merged = merged;
	}

	/**
	 * A merged node has a recursive node as its single child.
	 */
	public boolean isMerged() {
		return merged;
	}

	/**
	 * Objects of a direct node are taken as they are: the root and the dominator root node.
	 */
	public boolean isDirect() {
		return parent == null || type == ReferenceType.DOMINATOR_ROOT;
	}

	public void setGroup(int ownerRoot) {
		this.ownerRoot = ownerRoot;
	}

	/**
	 * The group object that first reached this node.
	 */
	public int getOwnerRoot() {
		return ownerRoot;
	}

	public void setClosed(boolean closed) {
		this.closed = closed;
	}

	public boolean isClosed() {
		return closed;
	}

	/**
	 * The reference this node stands for, with the field names resolved.
	 */
	public NamedReference toReference(AbstractHeapAnalysis session) {
		return NamedReference.resolve(session.getClassLookup(), type, key, depth);
	}

	@Override
	public boolean equals(Object o) {
		return ReferenceSink.sameFrame(this, o);
	}

	@Override
	public int hashCode() {
		return ReferenceSink.frameHash(this);
	}

	@Override
	public String toString() {
		return type + " (" + key + "): " + getCount();
	}
}
