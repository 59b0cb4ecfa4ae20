/*
 * Visitor that merges a freshly received call tree into the Swing tree model below one root node.
 * Calls to preVisit and postVisit must pair up in depth-first order. preVisit finds or creates the
 * node for an entry under the last node on pathStack and pushes it, and postVisit pops it. Entries
 * below the threshold or matching a hidden-node filter are dropped. A parent whose last child is
 * the placeholder is finished and kept in changedNodes. Model events below it are held back until
 * one structure change fires when it is popped. Flat mode appends nodes without events and sorts
 * each node's children when it is popped.
 */
package com.zendeno.frontend.calltree;

import com.zendeno.core.model.CallTreeData;
import com.zendeno.core.model.CallTreeData.CallTreeEntry;
import com.zendeno.core.model.GroupedCallTreeData.GroupedEntry;
import com.zendeno.core.model.ThreadGroup;
import com.zendeno.core.util.NoOpVisitor;
import com.zendeno.frontend.views.cpu.calltree.hidden.HiddenNodeKey;
import com.zendeno.frontend.window.components.group.GroupNode;
import com.zendeno.frontend.E.A.treeview.PayloadNode;
import com.zendeno.settings.profile.ProfileSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.tree.TreeNode;

public class CallTreeBuilder extends NoOpVisitor<CallTreeEntry> {
	private AbstractTreeView view;
	private ProfileSettings profile;
	private CallTreeModel treeModel;
	private ProfileTreeNode rootNode;
	private boolean flatMode;
	private boolean useThreshold;
	private float thresholdFraction;
	private List<HiddenNodeKey> filters;
	
	/**
	 * Nodes on the current visit path; the last element is the parent of the next entry.
	 */
	private LinkedList<ProfileTreeNode> pathStack;
	/**
	 * Nesting level of the visit; zero means the next preVisit is for the root entry.
	 */
	private int depth;
	/**
	 * Nodes whose placeholder was replaced during this visit; events for their subtrees wait for a
	 * single structure change in postVisit.
	 */
	private Set<ProfileTreeNode> changedNodes;
	/**
	 * Sum of the times of entries dropped by a filter.
	 */
	private long filteredTime;

	public CallTreeBuilder(AbstractTreeView view, CallTreeModel treeModel, ProfileTreeNode rootNode, boolean flatMode, boolean useThreshold, float thresholdFraction,
			List<HiddenNodeKey> filters)
	{
		pathStack = new LinkedList<ProfileTreeNode>();
		depth = 0;
		changedNodes = new HashSet<ProfileTreeNode>();
		filteredTime = 0;
		
		this.view = view;
		this.treeModel = treeModel;
		this.flatMode = flatMode;
		this.useThreshold = useThreshold;
		this.thresholdFraction = thresholdFraction;
		this.filters = filters;
		profile = view.getProfileSettings();
		// With no root given, the merge starts from the model's root.
		if (rootNode == null)
			this.rootNode = (ProfileTreeNode) treeModel.getRoot();
		else
			this.rootNode = rootNode;
	}
	
	public long getFilteredTime() {
		return filteredTime;
	}

	@Override
	public boolean preVisit(CallTreeEntry entry) {
		// The first entry maps to rootNode and skips the threshold and filter checks.
		if (depth++ == 0) {
			pathStack.addLast(rootNode);
			finishNode(rootNode);
		} else {
			ProfileTreeNode parent = pathStack.getLast();
			// A parent is finished only when its first child entry arrives, so its placeholder
			// goes only once real children replace it.
			finishNode(parent);
			ProfileTreeNode node = null;
			if (!flatMode) {
				// Outside flat mode an existing child for the entry is reused; flat mode always
				// creates new nodes.
				node = parent.findChild(entry);
				// a changed parent collects the statistics of its incoming children
				if (changedNodes.contains(parent))
					parent.getData().getStatistics().merge(entry.getStatistics());
			}
			if (entry == CallTreeData.PLACEHOLDER) {
				// add a placeholder to a childless parent unless it is the root node, i.e. method id 0
				if (parent.getData().getMethodId() != 0 && parent.getChildCount() == 0)
					addPlaceholder(parent);
				// Returning false skips the entry's children. Depth is undone here because nothing
				// was pushed on pathStack.
				depth--;
				return false;
			}
			// Because of the short-circuit, an entry below the threshold is never checked against
			// the filters, so its time does not count as filtered.
			if (!passesThreshold(entry, parent) || !passesFilters(entry)) {
				// A node already in the tree for a rejected entry is removed so it does not remain
				// as a stale row.
				if (node != null)
					removeNode(node, parent);
				depth--;
				return false;
			}
			node = getOrCreateNode(node, entry, parent);
			pathStack.addLast(node);
			if (entry instanceof GroupedEntry && !entry.getStatistics().isGrouped())
				addGroupNodes(node, (GroupedEntry) entry);
		}
		return true;
	}
	
	private boolean passesFilters(CallTreeEntry entry) {
		for (HiddenNodeKey filter : filters) {
			if (filter.matches(entry)) {
				filteredTime += entry.getTime();
				return false;
			}
		}
		return true;
	}

	private boolean passesThreshold(CallTreeEntry entry, ProfileTreeNode parent) {
		// A zero parent time passes everything and avoids dividing by zero.
		if (!useThreshold || profile == null || parent.getTime() == 0)
			return true;
		// Scales the entry's share of the parent time by the parent's percent: parent percent 40,
		// entry time 5, parent time 100 gives 40 * 5 / 100 = 2, kept if thresholdFraction is at
		// most 2.
		return parent.getPercent() * entry.getTime() / parent.getTime() >= thresholdFraction;	
	}
	
	public void postVisit(CallTreeEntry entry) {
		depth--;
		ProfileTreeNode node = pathStack.removeLast();
		// Flat mode sorts once, after all children of the node have been appended.
		if (flatMode)
			sortChildNodes(node);
		else {
			// A finished node fires one structure change for its whole subtree; its parent gets a
			// node change as well, since the node's own row changed.
			if (changedNodes.remove(node)) {
				treeModel.nodeStructureChanged(node);
				TreeNode parent = node.getParent();
				if (parent != null)
					treeModel.nodeChanged(parent);
			}
		}
	}

	private void addPlaceholder(ProfileTreeNode parent) {
		// The placeholder becomes the only child, so any existing children are dropped first.
		parent.removeAllChildren();
		ProfileTreeNode placeholderChild = view.createTreeNode(CallTreeData.PLACEHOLDER, treeModel);
		parent.appendChild(placeholderChild);
	}

	private ProfileTreeNode getOrCreateNode(ProfileTreeNode node, CallTreeEntry entry, ProfileTreeNode parent) {
		if (node == null) {
			node = view.createTreeNode(entry, treeModel);
			if (flatMode)
				parent.appendChild(node);
			else
				insertSorted(node, parent);
		} else {
			// A reused node gets new data only when the entry differs, and it is always marked
			// collapsed again.
			if (!entry.isSameEntry(node.getData()))
				node.setData(entry);
			node.setExpanded(false);
		}
		return node;
	}
	
	/**
	 * Keeps children in descending time order: the node goes before the first profile child with a
	 * smaller time, so ties land after equal ones. Example: child times 9, 5, 2 and a new time of
	 * 5 give index 2. Group nodes are skipped in the scan.
	 */
	private void insertSorted(ProfileTreeNode node, ProfileTreeNode parent) {
		long time = node.getData().getTime();
		int size = parent.getChildCount();
		int index = -1;
		for (int i = 0; i < size; i++) {
			TreeNode child = parent.getChildAt(i);
			if (!(child instanceof ProfileTreeNode))
				continue;
			long time1 = ((ProfileTreeNode) child).getData().getTime();
			if (time1 < time) {
				index = i;
				break;
			}
		}
		if (index == -1) {
			parent.appendChild(node);
			index = size;
		} else {
			parent.insert(node, index);
		}
		// Under a changed ancestor no event fires, because that ancestor's later structure change
		// covers it.
		if (!flatMode && !hasChangedAncestor(parent))
			treeModel.nodesWereInserted(parent, new int[] {index});
	}
	
	private void removeNode(ProfileTreeNode node, ProfileTreeNode parent) {
		// The index is read before removal because the removal event must report the old position.
		int index = parent.getIndex(node);
		node.removeFromParent();
		if (!flatMode && !hasChangedAncestor(parent))
			treeModel.nodesWereRemoved(parent, new int[] {index}, new Object[] {node});
	}

	/**
	 * Rebuilds the child list with group nodes first, then profile nodes in their natural order.
	 * Any other child type raises an AssertionError.
	 */
	private void sortChildNodes(ProfileTreeNode parent) {
		int size = parent.getChildCount();
		if (size < 2)
			return;

		ArrayList<ProfileTreeNode> profileNodes = new ArrayList<ProfileTreeNode>(size);
		ArrayList<GroupNode> groupNodes = new ArrayList<GroupNode>(1);
		for (int i = 0; i < size; i++) {
			TreeNode child = parent.getChildAt(i);
			if (child instanceof ProfileTreeNode)
				profileNodes.add((ProfileTreeNode) child);
			else if (child instanceof GroupNode)
				groupNodes.add((GroupNode) child);
			else
				throw new AssertionError("unknown node type " + child.getClass().getName());
		}

		Collections.sort(profileNodes);
		parent.removeAllChildren();

		for (GroupNode child : groupNodes)
			parent.add(child);

		for (ProfileTreeNode child : profileNodes)
			parent.appendChild(child);
	}
	
	/**
	 * Acts only when the last child is the placeholder. It then marks the node as changed and
	 * finishes its statistics, which later merges in preVisit depend on.
	 */
	private void finishNode(ProfileTreeNode node) {
		int lastIndex = node.getChildCount() - 1;
		if (lastIndex < 0)
			return;
		TreeNode lastNode = node.getChildAt(lastIndex);
		if (lastNode instanceof ProfileTreeNode
				&& ((ProfileTreeNode) lastNode).getData() == CallTreeData.PLACEHOLDER)
		{
			node.remove(lastIndex);
			CallTreeEntry data = node.getData();
			data.getStatistics().finish();
			if (!flatMode)
				changedNodes.add(node);
			if (data instanceof GroupedEntry)
				addGroupNodes(node, (GroupedEntry) data);
		}
	}

	private void addGroupNodes(ProfileTreeNode node, GroupedEntry entry) {
		List<ThreadGroup> threadGroupList = entry.getThreadGroups();
		if (threadGroupList == null || threadGroupList.size() == 0)
			return;
		
		// Old group nodes are removed first so repeated calls do not duplicate them.
		removeGroupNodes(node);
		
		Map<Integer, List<ThreadGroup>> groups = ThreadGroup.groupByKey(threadGroupList);
		for (Iterator<Map.Entry<Integer, List<ThreadGroup>>> it = groups.entrySet().iterator(); it.hasNext(); ) {
			Map.Entry<Integer, List<ThreadGroup>> mapEntry = it.next();
			GroupNode groupNode = new GroupNode(mapEntry.getKey(), view.getViewContext().getGroupFormatter());
			addChildren(groupNode, mapEntry.getValue());
			// Each group is inserted at index 0, so the last key from the map ends up first, and
			// each insert fires its own event at index 0.
			node.insert(groupNode, 0);
			if (!flatMode && !hasChangedAncestor(node))
				treeModel.nodesWereInserted(node, new int[] {0});
		}
	}

	/**
	 * Group nodes are expected to lead the child list; the scan stops at the first other child.
	 */
	private void removeGroupNodes(ProfileTreeNode node) {
		List<TreeNode> removeList = new ArrayList<TreeNode>();
		for (int i = 0; i < node.getChildCount(); i++) {
			TreeNode child = node.getChildAt(i);
			if (!(child instanceof GroupNode))
				break;
			removeList.add(child);
		}
		int size = removeList.size();
		if (size > 0) {
			int[] indices = new int[size];
			for (int i = 0; i < indices.length; i++) {
				indices[i] = i;
				// Removing index 0 once per collected node clears the leading block. The event
				// then reports indices 0 to size-1 in one call.
				node.remove(0);
			}
			
			if (!flatMode && !hasChangedAncestor(node))
				treeModel.nodesWereRemoved(node, indices, removeList.toArray());
		}
	}

	private void addChildren(GroupNode parent, List<ThreadGroup> list) {
		List<PayloadNode> children = new ArrayList<PayloadNode>();
		for (ThreadGroup threadGroup : list)
			children.add(new ThreadGroupNode(treeModel, threadGroup));
		// Thread group nodes are sorted by their natural order before they are attached.
		Collections.sort(children);
		for (PayloadNode child : children)
			parent.add(child);
	}
	
	/**
	 * Checks the node itself, then each ancestor up to the root.
	 */
	private boolean hasChangedAncestor(TreeNode node) {
		do {
			if (changedNodes.contains((ProfileTreeNode) node))
				return true;
			node = node.getParent();
		} while (node != null);
		return false;
	}
}
