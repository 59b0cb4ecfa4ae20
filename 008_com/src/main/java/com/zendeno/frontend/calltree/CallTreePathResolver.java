/*
 * Maps a tree path from an earlier tree model onto the current model, so an expansion or selection
 * can be restored after the tree is rebuilt. The root of the current model stands in for the first
 * path element. Each later old node is then matched among the children of the previous match. A
 * child must have the same class and the same identity: entry sameness for profile nodes, key for
 * group nodes, thread group for payload nodes. Resolution stops at the first level without a
 * match, so the result can be shorter than the old path.
 */
package com.zendeno.frontend.calltree;

import com.sylanex.widgets.TreeStateUtil;
import com.zendeno.core.model.CallTreeData.CallTreeEntry;
import com.zendeno.frontend.window.components.group.GroupNode;
import com.zendeno.frontend.E.A.treeview.PayloadNode;

import java.util.LinkedList;
import java.util.List;

import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class CallTreePathResolver implements TreeStateUtil.PathResolver {
	public TreePath resolve(TreePath oldPath, TreeModel model) {
		// Every old element is visited in order, and element i is matched only below the node
		// resolved for element i-1.
		Object[] oldNodes = oldPath.getPath();
		List<TreeNode> newNodes = new LinkedList<TreeNode>();
		
		TreeNode newNode = null;
		int size = oldNodes.length;
		for (int i = 0; i < size; i++) {
			if (i == 0)
				newNode = (ProfileTreeNode) model.getRoot();
			else
				newNode = findEquivalentChild((TreeNode) oldNodes[i], newNode, i);

			// stop at the first node without an equivalent child
			if (newNode == null)
				break;

			newNodes.add(newNode);
		}

		return new TreePath(newNodes.toArray());
	}
	
	private TreeNode findEquivalentChild(TreeNode oldNode, TreeNode parent, int i) {
		int size = parent.getChildCount();
		for (int j = 0; j < size; j++) {
			TreeNode child = parent.getChildAt(j);
			// A different node class never matches, even if the data would, so a profile node
			// cannot resolve to a group node.
			if (child.getClass() != oldNode.getClass())
				continue;
			if (child instanceof ProfileTreeNode && oldNode instanceof ProfileTreeNode) {
				CallTreeEntry oldEntry = ((ProfileTreeNode) oldNode).getData();
				CallTreeEntry entry = ((ProfileTreeNode) child).getData();
				// A null entry or method id ends the search for the whole level, not just for this
				// child, and so truncates the resolved path here.
				if (entry == null) {
					System.out.println("child entry null " + j);
					return null;
				}
				if (oldEntry == null) {
					System.out.println("old entry null " + j);
					return null;
				}
				if (entry.getMethodId() == null) {
					System.out.println("child entry method id null " + j);
					return null;
				}
				if (oldEntry.getMethodId() == null) {
					System.out.println("old entry method id null " + j);
					return null;
				}
				// Profile nodes match when the new entry reports itself as the same as the old
				// one, not by object identity.
				if (entry.isSameAs(oldEntry))
					return child;
			} else if (child instanceof GroupNode && oldNode instanceof GroupNode) {
				if (((GroupNode) oldNode).getKey() == ((GroupNode) child).getKey())
					return child;
			} else if (child instanceof PayloadNode && oldNode instanceof PayloadNode) {
				if (((ThreadGroupNode) oldNode).getGroup().equals(((ThreadGroupNode) child).getGroup()))
					return child;
			}
		}
		return null;
	}

}
