package com.zendeno.frontend.filter;

import com.welneria.framework.gui.tree.ConfigTreeModel;
import com.welneria.framework.platform.HelpPanel;
import com.zendeno.core.comm.response.LoadInfo;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

public class PackageTreeModel extends ConfigTreeModel {
	private int classCount;

	/**
	 * Only package segments become nodes; the last token of each name is treated as a class and
	 * counted against its package.
	 */
	public PackageTreeModel(HelpPanel helpPanel, Iterator packageNames, boolean excludeAgent) {
		super(null, helpPanel);
		PackageNode root = new PackageNode(this);
		setRoot(root);
		while(packageNames.hasNext()) {
			String n = (String) packageNames.next();
			// Null names and names LoadInfo flags as system classes are skipped and never counted.
			if (n == null || LoadInfo.isSystemClass(n, excludeAgent)) {
				continue;
			}
			StringTokenizer st = new StringTokenizer(n, ".");
			PackageNode parent = root;
			while(st.hasMoreTokens()) {
				String s = st.nextToken();
				if (st.hasMoreTokens()) {
					parent = findOrAddChild(parent, s);
				} else {
					// A class in the default package, such as "Foo", is counted on the root alone.
					parent.incrementCount();
					classCount++;
				}
			}
		}
	}

	public int getClassCount() {
		return classCount;
	}

	/**
	 * Find or add a node for the package name.
	 *
	 * @param parent parent node whose child is to be found.
	 * @param name	the child to be found.
	 * @return the node representing the package name.
	 */
	private PackageNode findOrAddChild(PackageNode parent, String name) {
		int count = parent.getChildCount();
		for (int i = 0; i < count; i++) {
			TreeNode t = parent.getChildAt(i);
			if (t instanceof PackageNode) {
				PackageNode node = (PackageNode)t;
				if (node.getName().equals(name)) {
					return node;
				}
			}
		}
		PackageNode newChild = new PackageNode(name, this);
		boolean done = false;
		for (int i = 0; i < count; i++) {
			TreeNode t = parent.getChildAt(i);
			if (!(t instanceof PackageNode) || ((PackageNode)t).getName().compareTo(name) > 0) {
				parent.insert(newChild, i);
				done = true;
				break;
			}
		}
		if (!done) {
			parent.add(newChild);
		}
		return newChild;
	}

	/**
	 * Returns the total class count of the checked packages.
	 */
	public int getSelectedClassCount() {
		int classCount = 0;
		for (PackageNode node : (List<PackageNode>) getLeafNodes()) {
			classCount += node.getClassCount();
		}
		return classCount;
	}

	/**
	 * Returns the checked nodes that have no checked ancestor (f.e. <code>java.util</code>, ...).
	 *
	 * @return the checked nodes that have no checked ancestor.
	 */
	public List getLeafNodes() {
		List leafNodes = new ArrayList();
		// Post-order walk, so descendants come before their ancestors in the result.
		for (Enumeration e = ((DefaultMutableTreeNode)root).depthFirstEnumeration(); e.hasMoreElements();) {
			PackageNode node = (PackageNode)e.nextElement();
			if (node.isChecked() && !node.hasCheckedAncestor()) {
				leafNodes.add(node);
			}
		}
		return leafNodes;
	}
}
