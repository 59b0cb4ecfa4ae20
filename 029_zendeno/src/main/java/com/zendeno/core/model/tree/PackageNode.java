/*
 * Package node of the class tree that keeps, besides its children, a map from leaf name to leaf,
 * so ClassTreeBuilder finds existing leaves without scanning the children.
 */
package com.zendeno.core.model.tree;

import java.util.HashMap;
import java.util.Map;

import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

public class PackageNode extends TreeNodeBase {

	private Map<String, MemberLeafNode> leavesByName = new HashMap<>();

	/**
	 * The unnamed root; its empty name adds nothing to qualified names.
	 */
	public PackageNode() {
		super("");
	}

	public PackageNode(String name) {
		super(name);
	}

	public MemberLeafNode getLeaf(String name) {
		return leavesByName.get(name);
	}

	@Override
	public void insert(MutableTreeNode newChild, int childIndex) {
		// Overriding insert also covers add, which DefaultMutableTreeNode routes through insert;
		// removing a child leaves the map unchanged.
		super.insert(newChild, childIndex);
		if (newChild instanceof MemberLeafNode) {
			MemberLeafNode tNode = (MemberLeafNode) newChild;
			// A second leaf with the same name replaces the map entry.
			leavesByName.put(tNode.getName(), tNode);
		}
	}

	@Override
	public String getName() {
		return (String) getUserObject();
	}

	public String getQualifiedName() {
		StringBuilder builder = new StringBuilder();
		// The path runs from the root down to this node. The root's empty name leaves the builder
		// empty, so java under the root gives java and not .java. Every node on the path must be a
		// PackageNode.
		TreeNode[] path = getPath();
		for (int i = 0, n = path.length; i < n; i++) {
			PackageNode node = (PackageNode) path[i];
			if (!builder.isEmpty())
				builder.append('.');
			builder.append(node.getName());
		}
		return builder.toString();
	}
}
