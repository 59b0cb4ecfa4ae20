/*
 * A node of the package tree that PackageTreeModel builds, holding one name segment and the number
 * of classes below it. incrementCount adds one to the count of this node and each of its
 * ancestors. getQualifiedName joins the names along the path with dots, and getText formats the
 * name and count as styled-label markup for PackageCellRenderer.
 */
package com.zendeno.frontend.selection;

import com.welneria.framework.gui.StyledLabelUtil;
import com.welneria.framework.gui.checkboxtree.DocumentTreeModel;
import com.welneria.framework.gui.checkboxtree.ExpandableTreeNode;
import com.zendeno.frontend.calltree.NodeIcons;

import javax.swing.Icon;
import javax.swing.tree.TreeNode;

/**
 * Tree node for a package.
 */
public class PackageNode extends ExpandableTreeNode implements StyledLabelUtil.StyledNode {
	private int count;
	private String name;

	public PackageNode(DocumentTreeModel model) {
		this("", model);
	}

	public PackageNode(String name, DocumentTreeModel model) {
		super(model, false);
		this.name = name;
	}

	/**
	 * Increases the recursive count of all nodes to the root.
	 */
	public void incrementCount() {
		TreeNode[] path = getPath();
		// For a class a.b.C the model calls this on node b, so the root, a and b each gain one.
		for (int i = 0, count = path.length; i < count; i++) {
			PackageNode node = (PackageNode) path[i];
			node.count++;
		}
	}

	public int getCount() {
		return count;
	}

	public String getName() {
		return name;
	}

	@Override
	protected String getLabel() {
		return getName();
	}

	@Override
	public Object getNodeValue() {
		return this;
	}

	public String getQualifiedName() {
		StringBuilder sb = new StringBuilder();
		TreeNode[] path = getPath();
		for (int i = 0, count = path.length; i < count; i++) {
			PackageNode node = (PackageNode) path[i];
			// A dot is written only after something has already been written, so no leading dot is
			// added.
			if (sb.length() > 0) {
				sb.append('.');
			}
			sb.append(node.getName());
		}
		return sb.toString();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getText() {
		// "{n:b}" is StyledLabelBuilder markup that puts the count in bold, e.g. "util ({12:b}
		// classes)".
		return getName() + " ({" + count + ":b} classes)";
	}

	@Override
	public Icon getCollapsedIcon() {
		return NodeIcons.packageIcon;
	}

	@Override
	public Icon getExpandedIcon() {
		return NodeIcons.packageIcon;
	}

	@Override
	public Icon getLeafIcon() {
		return NodeIcons.packageIcon;
	}
}
