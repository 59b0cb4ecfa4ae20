/*
 * Builds or updates a Swing call tree from a walk over CallTreeNode2 data: preVisit and postVisit
 * call enterNode and exitNode, and a stack of tree nodes mirrors the walk. The first visited node
 * stands for the given root, or the model's root. Each child is matched to an existing tree child
 * or created, unless a threshold or hidden-node filter drops it; then its subtree is skipped and
 * any existing match removed. In flat mode children are appended and sorted on exit; otherwise
 * they are inserted sorted and the model is notified. Payload entries become extra children.
 */
package com.zendeno.frontend.calltree2;

import com.zendeno.agent.probe.Probe2;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.core.model.CallTreeNode2;
import com.zendeno.core.model.PayloadEntry;
import com.zendeno.core.util.TreeVisitor;
import com.zendeno.frontend.hiddennodes.HiddenNodeFilter;
import com.zendeno.frontend.calltree.legend.CostItem;
import com.zendeno.view.settings.ScaledViewSettings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

public class ThreadTreeBuilder extends TreeVisitor {
	private CallTreeContext owner;
	private ScaledViewSettings dataSource;
	private ThreadTreeModel tree;
	private CallTreeNode root;
	private boolean flat;
	private boolean applyThreshold;
	private float minPercent;
	private List<HiddenNodeFilter> filters;
	/**
	 * Tree nodes of the data nodes now entered; the top is the parent of the next visited node.
	 */
	private LinkedList<CallTreeNode> stack;
	private int depth;
	/**
	 * Nodes whose placeholder was dropped and data children cleared by flushLast; insert and
	 * remove events under them are skipped, and one structure event is sent when each is exited.
	 */
	private Set<CallTreeNode> changedNodes;
	/**
	 * Sum of values of nodes dropped by a filter during this walk.
	 */
	private long filteredTotal;

	public ThreadTreeBuilder(CallTreeContext owner, ThreadTreeModel tree, CallTreeNode root, boolean flat, boolean applyThreshold, float minPercent, List<HiddenNodeFilter> filters) {
		this.stack = new LinkedList<>();
		this.depth = 0;
		this.changedNodes = new HashSet<>();
		this.filteredTotal = 0L;
		this.owner = owner;
		this.tree = tree;
		this.flat = flat;
		this.applyThreshold = applyThreshold;
		this.minPercent = minPercent;
		this.filters = filters;
		this.dataSource = owner.getViewSettings();

		if(root == null) {
			this.root = (CallTreeNode)tree.getRoot();
		} else {
			this.root = root;
		}
	}

	public long getFilteredTotal() {
		return this.filteredTotal;
	}

	public boolean enterNode(CallTreeNode2 node) {
		// First call: the root stands for the top data node, which is never matched, thresholded
		// or filtered.
		if(this.depth++ == 0) {
			this.stack.addLast(this.root);
			flushLast(this.root);

			if(node instanceof com.zendeno.core.model.CallTreeNode) {
				if(!node.hasTerminalChild()) {
					attachPayloads(this.root, node);
				}
			}
		} else {
			boolean placeholder = CallTreeNode2.isTerminalNode(node);
			CallTreeNode last = this.stack.getLast();

			// A placeholder arriving while the parent already ends in one leaves that one in
			// place; any other node first drops the parent's pending placeholder.
			if(!placeholder || !hasPendingChild(last)) {
				flushLast(last);
			}

			CallTreeNode variant = null;

			if(!this.flat) {
				variant = last.findChild(node);

				// After flushLast cleared the parent's data children, each visited child is
				// appended again, so the data node is refilled by the walk.
				if(this.changedNodes.contains(last)) {
					last.getTree().appendChild(node);
				}
			}

			// a terminal node is never added itself, its parent gets a placeholder child if needed
			if(placeholder) {
				// Only a parent with a non-zero id and no children gets a placeholder; returning
				// false tells the visitor not to descend.
				if(last.getTree().getId() != 0L && last.getChildCount() == 0) {
					replaceWithPlaceholder(last);
				}

				// Nothing was pushed, so depth is undone here; stack and depth stay balanced only
				// if exitNode is not called for a node refused by enterNode.
				--this.depth;
				return false;
			}

			if(!passesThreshold(node, last) || !passesFilters(node)) {
				if(variant != null) {
					// A node that no longer passes is taken out of the existing tree.
					removeNode(variant, last);
				}

				--this.depth;
				return false;
			}

			last = getOrCreateNode(variant, node, last);
			this.stack.addLast(last);

			if(node instanceof com.zendeno.core.model.CallTreeNode) {
				if(!node.hasTerminalChild()) {
					attachPayloads(last, node);
				}
			}
		}

		return true;
	}

	private boolean passesFilters(CallTreeNode2 node) {
		// The first matching filter adds the node's value and stops; since the node's children are
		// then not visited, the subtree counts only through this value.
		for(HiddenNodeFilter filter: this.filters) {
			if(filter.matches(node)) {
				this.filteredTotal += node.getValue();
				return false;
			}
		}

		return true;
	}

	private boolean passesThreshold(CallTreeNode2 node, CallTreeNode lastNode) {
		// The node's share scaled by the parent's percent: value 50 under a parent at 40% with
		// self value 1000 gives 50 * 40 / 1000 = 2.0, which fails a minimum of 2.5. Threshold off,
		// no view settings, id 0 or a parent self value of 0 always pass.
		return !this.applyThreshold || this.dataSource == null || node.getId() == 0L || lastNode.getSelfValue() == 0L || node.getValue() * lastNode.getPercent() / lastNode.getSelfValue() >= this.minPercent;
	}

	public void exitNode(CallTreeNode2 node) {
		--this.depth;
		CallTreeNode lastNode = this.stack.removeLast();

		if(this.flat) {
			sortChildren(lastNode);
		} else if(this.changedNodes.remove(lastNode)) {
			this.tree.nodeStructureChanged(lastNode);
			TreeNode parentNode = lastNode.getParent();

			if(parentNode != null) {
				this.tree.nodeChanged(parentNode);
			}
		}
	}

	/**
	 * Drops every child of the node and leaves a single terminal placeholder created by the
	 * context.
	 */
	private void replaceWithPlaceholder(CallTreeNode node) {
		node.removeAllChildren();
		CallTreeNode placeholder = this.owner.createNode(new CallTreeNode2.TerminalNode(), this.tree);
		node.add(placeholder);
	}

	private CallTreeNode getOrCreateNode(CallTreeNode node, CallTreeNode2 node2, CallTreeNode lastNode) {
		if(node == null) {
			node = this.owner.createNode(node2, this.tree);

			// Flat mode appends unsorted with room for the data node's child count; sortChildren
			// orders them on exit.
			if(this.flat) {
				node.reserveChildren(node2.getChildCount());
				lastNode.add(node);
			} else {
				insertSorted(node, lastNode);
			}
		} else {
			CallTreeNode2 node3 = node.getTree();

			// An existing node takes the new counts unless the data node reports it as filtered,
			// and is collapsed either way.
			if(!node2.isFiltered(node3)) {
				node3.copyCounts(node2);
			}

			node.setExpanded(false);
		}

		return node;
	}

	/**
	 * Puts the node before the first CallTreeNode child that compares greater, or at the end;
	 * other child types are passed over. With children A, B, D and new node C the index is 2.
	 */
	private void insertSorted(CallTreeNode node, CallTreeNode lastNode) {
		int index = -1;
		int count = lastNode.getChildCount();

		for(int i = 0; i < count; ++i) {
			TreeNode child = lastNode.getChildAt(i);

			if(child instanceof CallTreeNode) {
				if(((CallTreeNode)child).compareTo(node) > 0) {
					index = i;
					break;
				}
			}
		}

		if(index == -1) {
			lastNode.add(node);
			index = count;
		} else {
			lastNode.insert(node, index);
		}

		// Under a changed node the later structure event covers this insert.
		if(!this.flat && !isUnderChanged(lastNode)) {
			this.tree.nodesWereInserted(lastNode, new int[]{index});
		}
	}

	private void removeNode(CallTreeNode node, CallTreeNode lastNode) {
		// The index has to be read while the node still has its parent.
		int index = lastNode.getIndex(node);
		node.removeFromParent();

		if(!this.flat && !isUnderChanged(lastNode)) {
			this.tree.nodesWereRemoved(lastNode, new int[]{index}, new Object[]{node});
		}
	}

	/**
	 * Group nodes keep their order at the front, then call tree and payload nodes follow in
	 * natural order; any other child type throws AssertionError.
	 */
	private void sortChildren(CallTreeNode lastNode) {
		int count = lastNode.getChildCount();

		if(count < 2) {
			return;
		}

		ArrayList overlays = new ArrayList(count);
		ArrayList items = new ArrayList(1);

		for(int i = 0; i < count; ++i) {
			TreeNode child = lastNode.getChildAt(i);

			if(child instanceof CallTreeNode || child instanceof PayloadTreeNode) {
				overlays.add((Comparable)child);
			} else {
				if(!(child instanceof com.zendeno.frontend.view.calltree.group.CallTreeNode)) {
					throw new AssertionError("unknown node type " + child.getClass().getName());
				}

				items.add((com.zendeno.frontend.view.calltree.group.CallTreeNode)child);
			}
		}

		this.sort(overlays);
		lastNode.removeAllChildren();

		// group nodes stay in front of the sorted nodes
		for(com.zendeno.frontend.view.calltree.group.CallTreeNode child2: (ArrayList<com.zendeno.frontend.view.calltree.group.CallTreeNode>)items) {
			lastNode.add(child2);
		}

		for(Comparable child3: (ArrayList<Comparable>)overlays) {
			lastNode.add((DefaultMutableTreeNode)child3);
		}
	}

	private void sort(List<Comparable> list) {
		Collections.sort(list);
	}

	/**
	 * If the last child is a terminal placeholder, removes it, clears the data node's children so
	 * the walk can refill them, marks the node changed outside flat mode and reattaches payloads
	 * for core call tree data.
	 */
	private void flushLast(CallTreeNode lastNode) {
		int lastIndex = lastNode.getChildCount() - 1;

		if(lastIndex >= 0) {
			TreeNode child = lastNode.getChildAt(lastIndex);

			if(child instanceof CallTreeNode) {
				CallTreeNode2 node = ((CallTreeNode)child).getTree();

				if(CallTreeNode2.isTerminalNode(node)) {
					lastNode.remove(lastIndex);
					node = lastNode.getTree();
					node.clearChildren();

					if(!this.flat) {
						this.changedNodes.add(lastNode);
					}

					if(node instanceof com.zendeno.core.model.CallTreeNode) {
						attachPayloads(lastNode, node);
					}
				}
			}
		}

	}

	/**
	 * The same test as flushLast, without changing anything.
	 */
	private boolean hasPendingChild(CallTreeNode lastNode) {
		int lastIndex = lastNode.getChildCount() - 1;

		if(lastIndex >= 0) {
			TreeNode child = lastNode.getChildAt(lastIndex);

			if(child instanceof CallTreeNode) {
				CallTreeNode2 node = ((CallTreeNode)child).getTree();

				if(CallTreeNode2.isTerminalNode(node)) {
					return true;
				}
			}
		}

		return false;
	}

	private void attachPayloads(CallTreeNode node, CallTreeNode2 dataNode) {
		List payloads = dataNode.getEntries();

		// A null or empty entry list leaves existing payload nodes as they are.
		if(payloads != null && payloads.size() != 0) {
			boolean nestedNodes = this.owner.isPayloadGrouping();
			this.attachPayloadNodes(node, payloads, nestedNodes);
		}
	}

	/**
	 * Drops leading group nodes first, then per payload type either inserts a new group node at
	 * index 0, so the last type grouped ends up first, or puts the payloads straight into node
	 * after removing all its children.
	 */
	private void attachPayloadNodes(DefaultMutableTreeNode node, Collection<? extends BasePayloadInfo> payloads, boolean nestedNodes) {
		this.clearPayloadChildren(node);

		for(Map.Entry entry: PayloadEntry.groupByType(payloads).entrySet()) {
			DefaultMutableTreeNode newNode;

			if(nestedNodes) {
				newNode = new com.zendeno.frontend.view.calltree.group.CallTreeNode((Integer)entry.getKey(), this.owner.getSnapshotView().getProbe(), this.tree);
			} else {
				newNode = node;
				node.removeAllChildren();
			}

			this.addPayloads(newNode, (Collection)entry.getValue());

			if(nestedNodes) {
				node.insert(newNode, 0);

				if(!this.flat && !this.isUnderChanged(node)) {
					this.tree.nodesWereInserted(node, new int[]{0});
				}
			} else {
				this.tree.nodeStructureChanged(node);
			}
		}

	}

	private void clearPayloadChildren(DefaultMutableTreeNode node) {
		List children = new ArrayList();

		// group nodes are always the leading children
		for(int i = 0; i < node.getChildCount(); ++i) {
			TreeNode childNode = node.getChildAt(i);

			if(!(childNode instanceof com.zendeno.frontend.view.calltree.group.CallTreeNode)) {
				break;
			}

			children.add(childNode);
		}

		// Removing index 0 count times drops the leading group nodes; the event reports their
		// original indices 0..count-1.
		int count = children.size();

		if(count > 0) {
			int[] indices = new int[count];

			for(int i = 0; i < indices.length; ++i) {
				indices[i] = i;
				node.remove(0);
			}

			if(!this.flat && !this.isUnderChanged(node)) {
				Object[] childNodes = children.toArray();
				this.tree.nodesWereRemoved(node, indices, childNodes);
			}
		}

	}

	private void addPayloads(DefaultMutableTreeNode node, Collection<BasePayloadInfo> payloads) {
		List listOfPayloads = new ArrayList();

		for(BasePayloadInfo info: payloads) {
			// Link payloads add no node; they only enable the link on a group node and are ignored
			// under any other node.
			if(info.getDescriptor() == Probe2.LINK_DESCRIPTOR) {
				if(node instanceof com.zendeno.frontend.view.calltree.group.CallTreeNode) {
					((com.zendeno.frontend.view.calltree.group.CallTreeNode)node).setLinkEnabled(true);
				}
			} else {
				PayloadTreeNode payloadNode = new PayloadTreeNode(this.tree, info);
				listOfPayloads.add(payloadNode);
				Collection secondaryPayloads = info.getSecondaryPayloads();

				if(secondaryPayloads != null) {
					// Secondary payloads nest under their payload node, always grouped by type.
					this.attachPayloadNodes(payloadNode, secondaryPayloads, true);
				}
			}
		}

		// Payload nodes are sorted, then appended after any children node already has.
		Collections.sort(listOfPayloads);

		for(CostItem treeNode: (List<CostItem>)listOfPayloads) {
			node.add(treeNode);
		}

	}

	/**
	 * True when the node or any ancestor is in changedNodes; a node that is not a CallTreeNode
	 * gives false.
	 */
	private boolean isUnderChanged(TreeNode lastNode) {
		if(lastNode instanceof CallTreeNode) {
			do {
				CallTreeNode node = (CallTreeNode)lastNode;

				if(this.changedNodes.contains(node)) {
					return true;
				}

				lastNode = lastNode.getParent();
			} while(lastNode != null);
		}

		return false;
	}

	public void postVisit(Object node) {
		this.exitNode((CallTreeNode2)node);
	}

	/**
	 * Objects from the walk must be CallTreeNode2, or the cast throws ClassCastException.
	 */
	public boolean preVisit(Object node) {
		return this.enterNode((CallTreeNode2)node);
	}
}
