package com.zendeno.frontend.filter;

import com.welneria.framework.gui.TextSource;
import com.welneria.framework.gui.tree.BaseTreeItem;
import com.welneria.framework.gui.tree.ConfigTreeModel;
import com.zendeno.frontend.tree.TreeIcons;

import javax.swing.Icon;
import javax.swing.tree.TreeNode;

/**
 * One package segment in the tree; the root has an empty name and counts every class under it.
 */
public class PackageNode extends BaseTreeItem implements TextSource {
	private int classCount;
	private String name;

	public PackageNode(ConfigTreeModel treeModel) {
		this("", treeModel);
	}

	public PackageNode(String name, ConfigTreeModel treeModel) {
		super(treeModel, false);
		this.name = name;
	}

	/**
	 * Increments the class count in this package and all parent packages.
	 */
	public void incrementCount() {
		// getPath runs from the root to this node, so a class in a.b.C adds one to the root, a and
		// b.
		for (TreeNode node : getPath()) {
			((PackageNode)node).classCount++;
		}
	}

	public int getClassCount() {
		return classCount;
	}

	public String getName() {
		return name;
	}

	@Override
	protected String getTitle() {
		return getName();
	}

	@Override
	public Object getValue() {
		return this;
	}

	/**
	 * Returns the fully qualified name for this package name, including the names of all it's parents.
	 *
	 * @return the fully qualified name for this package name, including the names of all it's parents.
	 */
	public String getQualifiedName() {
		StringBuffer buffer = new StringBuffer();
		for (TreeNode node : getPath()) {
			String nodeName = ((PackageNode)node).getName();
			if (buffer.length() > 0) {
				buffer.append('.');
			}
			buffer.append(nodeName);
		}
		return buffer.toString();
	}

	@Override
	public String getText3() {
		// The braces with ":b" are styled-text markup, so the count renders bold in
		// PackageNodeRenderer.
		return getName() + " ({" + classCount + ":b} classes)";
	}

	@Override
	public Icon getClosedIcon() {
		return TreeIcons.callPackageIcon;
	}

	@Override
	public Icon getOpenIcon() {
		return TreeIcons.callPackageIcon;
	}

	@Override
	public Icon getLeafIcon() {
		return TreeIcons.callPackageIcon;
	}
}
