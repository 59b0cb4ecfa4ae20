/*
 * Merges a core call tree into the Swing tree model by walking it as a TreeVisitor. enterNode
 * pushes the matching Swing node onto nodeStack and exitNode pops it. Each child is checked
 * against a percentage threshold and the NodeFactory filters; an accepted child is matched with an
 * existing Swing child and reused, or created and inserted in sorted order. A dummy child marks a
 * node whose children are not loaded yet. When real children arrive, the dummy is flushed, the
 * node goes into changedNodes, and one structure-change event is fired on exit instead of one
 * event per child. In flat mode existing children are not matched and each node's children are
 * sorted in one pass on exit.
 */
package com.zendeno.frontend.calltree2;

import com.zendeno.agent.probe.ProfileNode;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.core.calltree.NodeEntry;
import com.zendeno.core.calltree.PayloadCallNode;
import com.zendeno.core.util.TreeVisitor;
import com.zendeno.frontend.calltree2.filter.NodeFactory;
import com.zendeno.frontend.widgets.jump.JumpNode;
import com.zendeno.frontend.widgets.view.BasePayloadNode;
import com.zendeno.view.PercentageBarSettings;
import com.welneria.framework.gui.tree.LayoutNode;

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

public class CallTreeBuilder extends TreeVisitor {
    private AbstractCallTreeView view;
    private PercentageBarSettings statsSource;
    private CallTreeModel treeModel;
    private CallTreeNode rootNode;
    private boolean flatMode;
    private boolean filterByThreshold;
    private float threshold;
    private List<NodeFactory> filters;
    /**
     * Swing nodes along the current visit path; the last one is the parent of the next core node
     * entered.
     */
    private LinkedList<CallTreeNode> nodeStack = new LinkedList<CallTreeNode>();
    /**
     * Nesting depth of the visit. At 0, the entered core node maps onto rootNode instead of
     * becoming a new child.
     */
    private int depth = 0;
    /**
     * Nodes whose dummy child was flushed. Events inside their subtrees are skipped, because the
     * nodeStructureChanged fired on exit covers them.
     */
    private Set<CallTreeNode> changedNodes = new HashSet<CallTreeNode>();
    /**
     * Grows across the whole walk and is never reset, so one builder reports the total for one
     * build.
     */
    private long filteredValue = 0;

    public CallTreeBuilder(AbstractCallTreeView view, CallTreeModel treeModel, CallTreeNode rootNode,
                           boolean flatMode, boolean filterByThreshold, float threshold, List<NodeFactory> filters) {
        this.view = view;
        this.treeModel = treeModel;
        this.flatMode = flatMode;
        this.filterByThreshold = filterByThreshold;
        this.threshold = threshold;
        this.filters = filters;
        this.statsSource = view.getTableSpec();
        // A null rootNode means the build starts at the model's current root.
        if (rootNode == null) {
            this.rootNode = (CallTreeNode) treeModel.getRoot();
        } else {
            this.rootNode = rootNode;
        }
    }

    /**
     * Returns the total value of the nodes filtered out via {@link NodeFactory}s.
     */
    public long getFilteredValue() {
        return filteredValue;
    }

    public boolean enterNode(com.zendeno.core.calltree.CallTreeNode ctn) {
        // The post-increment compares the old depth, so only the first entered node takes the root
        // branch.
        if (depth++ == 0) {
            // insert the root
            nodeStack.addLast(rootNode);
            flushPendingChild(rootNode);
            if (ctn instanceof PayloadCallNode && !ctn.hasDummyChild()) {
                attachPayloads(rootNode, ctn);
            }
        } else {
            boolean isDummyNode = com.zendeno.core.calltree.CallTreeNode.isDummyNode(ctn);
            CallTreeNode parent = nodeStack.getLast();
            // A dummy that arrives while the parent already has a pending dummy keeps it. Any
            // other child flushes the pending dummy first, so real children replace the
            // placeholder.
            boolean hasPendingChild = isDummyNode && hasPendingChild(parent);
            if (!hasPendingChild) {
                flushPendingChild(parent);
            }
            CallTreeNode oldChild = null;
            // Flat mode never looks up existing children, so every accepted node gets a new Swing
            // node.
            if (!flatMode) {
                oldChild = parent.findChild(ctn);
                // Flushing cleared the parent's core children, so each visited child is added back
                // to rebuild that list.
                if (changedNodes.contains(parent)) {
                    parent.getCallNode().addChild(ctn);
                }
            }
            if (isDummyNode) {
                // A real parent (id not 0) that ended up with no children gets a single dummy
                // child again.
                if (parent.getCallNode().getNodeId() != 0 && parent.getChildCount() == 0) {
                    resetNode(parent);
                }
                // Nothing was pushed for this node, so depth is restored here and false is
                // returned for it.
                depth -= 1;
                return false;
            }
            // For a rejected node, any existing Swing child for it is removed so the tree follows
            // the current filters.
            if (!passesThreshold(ctn, parent) || !passesFilters(ctn)) {
                if (oldChild != null) {
                    removeChild(oldChild, parent);
                }
                depth -= 1;
                return false;
            }
            CallTreeNode newNode = findOrCreateNode(oldChild, ctn, parent);
            nodeStack.addLast(newNode);
            // Payloads are attached only when the core node has no dummy child, meaning its
            // contents are present.
            if (ctn instanceof PayloadCallNode && !ctn.hasDummyChild()) {
                attachPayloads(newNode, ctn);
            }
        }
        return true;
    }

    private boolean passesFilters(com.zendeno.core.calltree.CallTreeNode ctn) {
        for (NodeFactory filter : filters) {
            if (filter.matches(ctn)) {
                // A match adds the node's value to the filtered total. For example, two filtered
                // children worth 30 and 20 add 50.
                filteredValue += ctn.getValue();
                return false;
            }
        }
        return true;
    }

    private boolean passesThreshold(com.zendeno.core.calltree.CallTreeNode ctn, CallTreeNode parent) {
        // A node passes when threshold filtering is off, there are no table stats, its id is 0, or
        // the parent total is 0, which also avoids dividing by zero. Otherwise the child's share
        // of the parent's percent is compared: a parent at 40 with total 1000 and a child value of
        // 25 gives 40*25/1000 = 1, kept at threshold 1 but dropped at 1.5.
        return !filterByThreshold ||
                statsSource == null ||
                ctn.getNodeId() == 0 ||
                parent.getTotalValue() == 0 ||
                parent.getPercent() * ctn.getValue() / parent.getTotalValue() >= threshold;
    }

    public void exitNode(com.zendeno.core.calltree.CallTreeNode ctn) {
        depth--;
        CallTreeNode node = nodeStack.removeLast();
        // Flat mode defers ordering until here, because findOrCreateNode only appends in that
        // mode.
        if (flatMode) {
            sortChildren(node);
        } else {
            // For a changed node, one nodeStructureChanged covers all of its rebuilt children, and
            // nodeChanged on the parent updates the parent's own row.
            boolean changed = changedNodes.remove(node);
            if (changed) {
                treeModel.nodeStructureChanged(node);
                TreeNode parent = node.getParent();
                if (parent != null) {
                    treeModel.nodeChanged(parent);
                }
            }
        }
    }

    private void resetNode(CallTreeNode node) {
        node.removeAllChildren();
        // Replaces all children with one placeholder built from a DummyNode.
        CallTreeNode newChild = view.createNode(new com.zendeno.core.calltree.CallTreeNode.DummyNode(), treeModel);
        node.appendChild(newChild);
    }

    private CallTreeNode findOrCreateNode(CallTreeNode oldChild,
                                          com.zendeno.core.calltree.CallTreeNode ctn,
                                          CallTreeNode parent) {
        CallTreeNode newNode;
        if (oldChild == null) {
            newNode = view.createNode(ctn, treeModel);
            if (flatMode) {
                parent.appendChild(newNode);
            } else { // need ordered insertion
                insertSorted(newNode, parent);
            }
        } else {// use the existing child
            newNode = oldChild;
            // The Swing node is kept either way; its core node is swapped for the new one only
            // when the two cannot be merged.
            if (!ctn.isMergeable(oldChild.getCallNode())) {
                // keep the newer call node
                oldChild.setCallNode(ctn);
            }
            oldChild.setFlagged(false);
        }
        return newNode;
    }

    private void insertSorted(CallTreeNode child, CallTreeNode parent) {
        // Finds the first CallTreeNode child that compares greater than the new child; other child
        // types are skipped. For example, with children A and C, B goes in at index 1, and with
        // none greater it is appended at the end.
        int insertionPoint = -1;
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            TreeNode otherChild = parent.getChildAt(i);
            if (otherChild instanceof CallTreeNode &&
                    ((CallTreeNode) otherChild).compareTo(child) > 0) {
                insertionPoint = i;
                break;
            }
        }
        if (insertionPoint == -1) {
            parent.appendChild(child);
            insertionPoint = childCount;
        } else {
            parent.insert(child, insertionPoint);
        }
        // Inside a changed subtree the pending structure event already covers this insert, so no
        // separate event is fired.
        if (!flatMode && !isInChangedSubtree(parent)) {
            treeModel.nodesWereInserted(parent, new int[]{insertionPoint});
        }
    }

    private void removeChild(CallTreeNode child, CallTreeNode parent) {
        // The index is read before removal because the removed event must report the child's old
        // position.
        int removeIndex = parent.getIndex(child);
        child.removeFromParent();
        if (!flatMode && !isInChangedSubtree(parent)) {
            treeModel.nodesWereRemoved(parent, new int[]{removeIndex}, new Object[]{child});
        }
    }

    private void sortChildren(CallTreeNode node) {
        int childCount = node.getChildCount();
        if (childCount < 2) return; // nothing to sort

        // Rebuilds the children with jump nodes first and the sorted call tree and payload nodes
        // after them. Any other child type raises an AssertionError.
        ArrayList<Comparable> nodesToOuter = new ArrayList<Comparable>(childCount);
        ArrayList<JumpNode> jumpNodes = new ArrayList<JumpNode>(1);
        for (int i = 0; i < childCount; i++) {
            TreeNode child = node.getChildAt(i);
            if (child instanceof CallTreeNode ||
                    child instanceof PayloadTreeNode) {
                nodesToOuter.add((Comparable) child);
            } else if (child instanceof JumpNode) {
                jumpNodes.add((JumpNode) child);
            } else {
                throw new AssertionError("unknown node type " + child.getClass().getName());
            }
        }
        sortList(nodesToOuter);
        node.removeAllChildren();
        for (JumpNode jumpNode : jumpNodes) {
            node.add(jumpNode);
        }
        for (Comparable comparable : nodesToOuter) {
            node.add((DefaultMutableTreeNode) comparable);
        }
    }

    private void sortList(ArrayList<Comparable> nodesToOuter) {
        Collections.sort(nodesToOuter);
    }

    private void flushPendingChild(CallTreeNode parent) {
        // A pending child is a dummy in the last position. Removing it clears the core node's
        // children, which the following enterNode calls refill.
        int lastChildIndex = parent.getChildCount() - 1;
        if (lastChildIndex >= 0) {
            TreeNode lastChild = parent.getChildAt(lastChildIndex);
            if (lastChild instanceof CallTreeNode &&
                    com.zendeno.core.calltree.CallTreeNode.isDummyNode(((CallTreeNode) lastChild).getCallNode())) {
                parent.remove(lastChildIndex);
                com.zendeno.core.calltree.CallTreeNode ctn = parent.getCallNode();
                ctn.clearChildren();
                // Mark this node as changed, so that its children are added to the call node again
                // and the structure change is reported to the treeModel when the node is exited.
                if (!flatMode) {
                    changedNodes.add(parent);
                }
                // Payload nodes are attached again after the reset.
                if (ctn instanceof PayloadCallNode) {
                    attachPayloads(parent, ctn);
                }
            }
        }
    }

    private boolean hasPendingChild(CallTreeNode parent) {
        int lastChildIndex = parent.getChildCount() - 1;
        if (lastChildIndex >= 0) {
            TreeNode lastChild = parent.getChildAt(lastChildIndex);
            return lastChild instanceof CallTreeNode &&
                    com.zendeno.core.calltree.CallTreeNode.isDummyNode(((CallTreeNode) lastChild).getCallNode());
        }
        return false;
    }

    private void attachPayloads(CallTreeNode node, com.zendeno.core.calltree.CallTreeNode ctn) {
        List<BasePayloadInfo> entries = ctn.getEntries();
        if (entries == null || entries.size() == 0) {
            return;
        }

        // showTreeNodeIcons decides whether payloads are grouped under jump nodes or added
        // directly under the node.
        boolean hasJumpNode = view.showTreeNodeIcons();
        populatePayloads(node, entries, hasJumpNode);
    }

    @SuppressWarnings("unchecked")
    private void populatePayloads(DefaultMutableTreeNode parent,
                                  Collection<? extends BasePayloadInfo> entries,
                                  boolean hasJumpNode) {
        // The leading jump nodes are removed first, so repeated calls replace the payload groups
        // instead of duplicating them.
        clearPayloadChildren(parent);
        Map<Integer, Collection<? extends BasePayloadInfo>> jumpList = NodeEntry.groupByJumpNode(entries);

        for (Map.Entry<Integer, Collection<? extends BasePayloadInfo>> entry : jumpList.entrySet()) {
            Integer jumpNodeId = entry.getKey();
            DefaultMutableTreeNode childToAddPayloadsTo;
            // Each group gets its own JumpNode inserted at index 0, so after the loop the groups
            // appear in reverse order of iteration.
            if (hasJumpNode) {
                childToAddPayloadsTo = new JumpNode(jumpNodeId, view.getSessionManager().getNodeResolver(), treeModel);
            } else {
                childToAddPayloadsTo = parent;
                // add nodes directly to parent
                parent.removeAllChildren();
            }
            addPayloadNodes(childToAddPayloadsTo, (Collection) entry.getValue());

            if (hasJumpNode) {
                parent.insert(childToAddPayloadsTo, 0);
                if (!flatMode && !isInChangedSubtree(parent)) {
                    treeModel.nodesWereInserted(parent, new int[]{0});
                }
            } else {
                treeModel.nodeStructureChanged(parent);
            }
        }
    }

    private void clearPayloadChildren(DefaultMutableTreeNode parent) {
        List<TreeNode> removedChildren = new ArrayList<TreeNode>();
        // Only the leading run of JumpNodes is removed, stopping at the first other child. Because
        // each removal shifts the rest down, index 0 is removed n times while the reported indices
        // are 0 to n-1.
        for (int i = 0; i < parent.getChildCount(); i++) {
            TreeNode child = parent.getChildAt(i);
            if (child instanceof JumpNode) {
                removedChildren.add(child);
            } else {
                break;
            }
        }
        int removedCount = removedChildren.size();
        if (removedCount > 0) {
            int[] removedIndices = new int[removedCount];
            for (int i = 0; i < removedIndices.length; i++) {
                removedIndices[i] = i;
                parent.remove(0);
            }
            if (!flatMode && !isInChangedSubtree(parent)) {
                Object[] o = removedChildren.toArray();
                treeModel.nodesWereRemoved(parent, removedIndices, o);
            }
        }
    }

    private void addPayloadNodes(DefaultMutableTreeNode parent, Collection<BasePayloadInfo> entries) {
        List<PayloadTreeNode> list = new ArrayList<PayloadTreeNode>();
        for (BasePayloadInfo entry : entries) {
            // A jump entry does not become a node of its own.
            if (entry.getDescriptor() == ProfileNode.JUMP_ENTRY) {
                // a jump entry only marks the enclosing jump node as holding multiple entries
                if (parent instanceof JumpNode) {
                    ((JumpNode) parent).setMultipleEntries(true);
                }
            } else {
                PayloadTreeNode prNode = new PayloadTreeNode(treeModel, entry);
                list.add(prNode);
                // Secondary payloads are nested under their payload node and are always grouped in
                // jump nodes.
                Collection<? extends BasePayloadInfo> secondaryPayloads = entry.getSecondaryPayloads();
                if (secondaryPayloads != null) {
                    populatePayloads(prNode, secondaryPayloads, true);
                }
            }
        }
        // Payload nodes are sorted before being added; LayoutNode parents receive them through
        // addNode.
        Collections.sort(list);
        for (BasePayloadNode prNode : list) {
            if (parent instanceof LayoutNode) {
                ((LayoutNode) parent).addNode(prNode);
            } else {
                parent.add(prNode);
            }
        }
    }

    /**
     * Returns true when the node or one of its ancestors is in changedNodes, whose pending
     * structure event will already report the change. A node that is not a CallTreeNode returns
     * false.
     */
    private boolean isInChangedSubtree(TreeNode node) {
        if (node instanceof CallTreeNode) {
            CallTreeNode ctn;
            do {
                ctn = (CallTreeNode) node;
                if (changedNodes.contains(ctn)) {
                    return true;
                }
                node = node.getParent();
            } while (node != null);
        }
        return false;
    }

    @Override
    public void postVisit(Object obj) {
        exitNode((com.zendeno.core.calltree.CallTreeNode) obj);
    }

    @Override
    public boolean preVisit(Object obj) {
        return enterNode((com.zendeno.core.calltree.CallTreeNode) obj);
    }
}
