package com.zendeno.frontend.selection;

import com.welneria.framework.gui.checkboxtree.DocumentTreeModel;
import com.welneria.framework.util.ModifiedListener;
import com.zendeno.core.calltree.FilterLevel;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * A tree model that contains a package hierarchy.
 * Packages are inserted by splitting the qualified class name into parts separated by a dot character.
 */
public class PackageTreeModel extends DocumentTreeModel {
	private int classCount;

	/**
	 * Constructs a tree model.
	 *
	 * @param modifiedListener		 The listener that is notified when the document is edited.
	 * @param classNames			   An iterator for all class names.
	 * @param extendedFilters		 Whether the extended filter level is used to exclude classes.
	 */
	public PackageTreeModel(ModifiedListener modifiedListener, Iterator<String> classNames, boolean extendedFilters) {
		// The document argument is null. The tree content comes only from the class names that are
		// inserted below.
		super(null, modifiedListener);
		PackageNode rootNode = new PackageNode(this);
		setRoot(rootNode);
		while (classNames.hasNext()) {
			String className = classNames.next();
			// Null names and names excluded by the chosen filter level add no nodes and are not
			// counted.
			if (className == null) {
				continue;
			}
			if (FilterLevel.isExcludedClass(className, extendedFilters ? FilterLevel.EXTENDED : FilterLevel.DEFAULT)) {
				continue;
			}
			StringTokenizer tokenizer = new StringTokenizer(className, ".");
			PackageNode currentNode = rootNode;
			while (tokenizer.hasMoreTokens()) {
				String token = tokenizer.nextToken();
				// Every token except the last is a package segment. The last token is the simple
				// class name, so the class counts toward its innermost package, and a class with
				// no package counts only on the root.
				if (tokenizer.hasMoreTokens()) {
					currentNode = findOrAddChild(currentNode, token);
				} else {
					currentNode.incrementCount();
					classCount++;
				}
			}
		}
	}

	public int getClassCount() {
		return classCount;
	}

	/**
	 * Children are kept sorted by name, so the new node goes before the first larger name or
	 * before any child that is not a PackageNode, and otherwise it is appended.
	 */
	private PackageNode findOrAddChild(PackageNode packageNode, String name) {
		for (int i = 0, count = packageNode.getChildCount(); i < count; i++) {
			TreeNode child = packageNode.getChildAt(i);
			if (child instanceof PackageNode) {
				PackageNode node = (PackageNode) child;
				if (node.getName().equals(name)) {
					return node;
				}
			}
		}
		PackageNode newNode = new PackageNode(name, this);
		boolean didInsert = false;
		for (int i = 0, count = packageNode.getChildCount(); i < count; i++) {
			TreeNode child = packageNode.getChildAt(i);
			if (!(child instanceof PackageNode) || ((PackageNode) child).getName().compareTo(name) > 0) {
				packageNode.insert(newNode, i);
				didInsert = true;
				break;
			}
		}
		if (!didInsert) {
			packageNode.add(newNode);
		}
		return newNode;
	}

	/**
	 * Recomputes and returns the total class count of all top-most checked nodes.
	 *
	 * @return The total count.
	 */
	public int getTotalCount() {
		// Only top-most checked nodes are summed, because a node's count already includes all its
		// descendants and would otherwise be counted twice.
		int count = 0;
		List<PackageNode> leafNodes = getLeafNodes();
		for (PackageNode leaf : leafNodes) {
			count += leaf.getCount();
		}
		return count;
	}

	/**
	 * Returns all top-most checked nodes.
	 *
	 * @return A list of checked nodes.
	 */
	public List<PackageNode> getLeafNodes() {
		List<PackageNode> list = new ArrayList<PackageNode>();
		// The depth-first enumeration includes the root, so a checked root yields the whole class
		// count.
		for (Enumeration<?> enumeration = ((DefaultMutableTreeNode) root).depthFirstEnumeration(); enumeration.hasMoreElements(); ) {
			PackageNode node = (PackageNode) enumeration.nextElement();
			if (node.isChecked() && !node.hasCheckedAncestor()) {
				list.add(node);
			}
		}
		return list;
	}
}
