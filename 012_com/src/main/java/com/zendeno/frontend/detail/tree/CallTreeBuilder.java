package com.zendeno.frontend.detail.tree;

import com.zendeno.core.model.CallTreeNode;
import com.zendeno.core.model.CallTreeNode.NodeData;
import com.zendeno.core.model.PayloadCallTree.AnnotationState;
import com.zendeno.core.model.ProfilePayload;
import com.zendeno.core.visit.TreeVisitor;
import com.zendeno.frontend.settings.PercentageSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.tree.TreeNode;

/**
 * Visitor that merges a freshly visited call tree into the existing model in place. It reuses
 * existing nodes and fires fine-grained model events, or one structure change per subtree that
 * lost its end marker. In flat mode children are appended, sorted in postVisit, and no insert or
 * remove events are fired.
 */
public class CallTreeBuilder extends TreeVisitor {

    private NodeStats root;

    private CallTreeModel treeModel;
    private AbstractTreeView context;

    private PercentageSettings filterInfo;

    private boolean flat;
    private boolean filtering;
    private float threshold;

    /**
     * Mirrors the visit path. preVisit pushes only when it returns true; postVisit pops. When
     * preVisit returns false it undoes its own depth increment, which keeps depth balanced with
     * postVisit.
     */
    private LinkedList<NodeStats> stack = new LinkedList<NodeStats>();

    private int depth = 0;
    private int visitCount = 0;

    /**
     * Nodes whose end marker was removed during this pass. Each is removed again in postVisit
     * after its single structure change event.
     */
    private Set<NodeStats> changedNodes = new HashSet<NodeStats>();

    public CallTreeBuilder(AbstractTreeView treeView, CallTreeModel model,
                           NodeStats rootNode, boolean flat, boolean filtering, float threshold)
    {
        super();
        this.context = treeView;
        this.treeModel = model;
        this.flat = flat;
        this.filtering = filtering;
        this.threshold = threshold;
        this.filterInfo = treeView.createDataSource();

        // A null root node means the merge starts at the model's root.
        if (rootNode == null) {
            this.root = (NodeStats)model.getRoot();
        }
        else {
            this.root = rootNode;
        }
    }

    public int getVisitCount() {
        return visitCount;
    }

    public boolean preVisit(Object context) {
        visitCount++;
        NodeData newEntry = (NodeData)context;

        // The first visited entry is treated as the root itself.
        if (depth++ == 0) {
            stack.addLast(root);
            removeEndMarker(root);
        }
        else {
            NodeStats parent = stack.getLast();
            removeEndMarker(parent);

            NodeStats oldNode = null;
            if (!flat) {
                oldNode = parent.findChild(newEntry);
                if (changedNodes.contains(parent)) {
                    // the parent lost its end marker, pass the entry's owner on to the parent's owner
                    parent.getData().getOwner().addChild(newEntry.getOwner());
                }
            }

            if (newEntry == CallTreeNode.EMPTY_DATA) {
                // add the empty marker node if the parent has no children
                if (parent.getData().getId().longValue() != 0 && parent.getChildCount() == 0) {
                    addEndMarker(parent);
                }

                depth--;
                return false;
            }
            else if (filtering && filterInfo != null && parent.getTotalValue() != 0 ) {
                // check to see if the node passes the filter
                long totalValFromParent = parent.getSelfValue();
                long msValFromChild = newEntry.getValue2();
                long actualPercentage = 0;

                // Example: parent self value 200, child value 50, parent total 1000 gives
                // (200*50)/1000 = 10. Long division truncates, so 10.9 would compare as 10 against
                // the float threshold.
                actualPercentage = (totalValFromParent * msValFromChild) / parent.getTotalValue();
                if (!(actualPercentage >= threshold)) {
                    // A node shown before that now fails the filter is taken out of the tree.
                    if (oldNode != null) {
                        removeNode(oldNode, parent);
                    }

                    // bypass this node
                    depth--;
                    return false;
                }
            }

            NodeStats node = getOrCreateNode(oldNode, newEntry, parent);
            stack.addLast(node);

            if (newEntry instanceof AnnotationState) {
                addAnnotations(node, (AnnotationState)newEntry);
            }
        }

        return true;
    }

    public void postVisit(Object context) {
        depth--;
        NodeStats endNode = stack.removeLast();

        if (flat) {
            // flat mode, sort all the children of this node
            sortChildren(endNode);
        }
        else {
            // remove returns true only once, so each changed node fires exactly one structure
            // change event.
            if (changedNodes.remove(endNode)) {
                treeModel.nodeStructureChanged(endNode);
                TreeNode parentFromOld = endNode.getParent();
                if (parentFromOld != null) {
                    // refresh the parent node
                    treeModel.nodeChanged(parentFromOld);
                }
            }
        }
    }

    //-------------------------------- private methods

    private void addEndMarker(NodeStats parent) {
        parent.removeAllChildren();
        parent.add(context.createNode(CallTreeNode.EMPTY_DATA, treeModel));
    }

    private NodeStats getOrCreateNode(NodeStats node, NodeData newEntry, NodeStats parent) {
        if (node == null) {
            node = context.createNode(newEntry, treeModel);
            if (flat) {
                parent.add(node);
            }
            else {
                insertSorted(node, parent);
            }
        }
        else {
            // check if the node needs updating
            if (!newEntry.equalsData(node.getData())) {
                node.updateData(newEntry);
            }

            node.setChanged(false);
        }

        return node;
    }

    /**
     * Keeps children in descending value2 order. The node goes before the first NodeStats child
     * with a smaller value, so ties land after existing equal values. Example: for values 50, 30,
     * 10, inserting 30 gives index 2.
     */
    private void insertSorted(NodeStats node, NodeStats parent) {
        long value = node.getData().getValue2();
        long compareVal;

        int childCount = parent.getChildCount();
        int i = -1;
        for (int j=0; j < childCount; j++) {
            TreeNode existingChild = parent.getChildAt(j);
            if (existingChild instanceof NodeStats) {
                compareVal = ((NodeStats)existingChild).getData().getValue2();
                if (compareVal < value) {
                    i = j;
                    break;
                }
            }
        }

        if (i == -1) {
            // add to end
            parent.add(node);
            i = childCount;
        }
        else {
            parent.insert(node, i);
        }

        // nodes below a changed ancestor get a structure change event in postVisit
        if (!flat && !hasChangedAncestor(parent)) {
            treeModel.nodesWereInserted(parent, new int[]{i});
        }
    }

    private void removeNode(NodeStats node, NodeStats parent) {
        // The index must be read before removal, because the model event needs it.
        int index = parent.getIndex(node);
        node.removeFromParent();

        // nodes below a changed ancestor get a structure change event in postVisit
        if (!flat && !hasChangedAncestor(parent)) {
            // notify the model, the children under parent changed
            treeModel.nodesWereRemoved(parent, new int[]{index}, new Object[]{node});
        }
    }

    /**
     * Annotation nodes go first, in their current order, then method nodes in their natural sort
     * order. Any other child type raises AssertionError.
     */
    private void sortChildren(NodeStats parent) {
        int childCount = parent.getChildCount();

        if (childCount < 2) {
            // nothing to sort
            return;
        }

        ArrayList<NodeStats> methodsList = new ArrayList<NodeStats>(childCount);
        ArrayList<AnnotationNode> annotations = new ArrayList<AnnotationNode>(1);

        TreeNode child;
        for (int i=0; i<childCount; i++) {
            child = parent.getChildAt(i);
            if (child instanceof NodeStats) {
                methodsList.add((NodeStats)child);
            }
            else if (child instanceof AnnotationNode) {
                annotations.add((AnnotationNode)child);
            }
            else {
                throw new AssertionError("unknown node type " + child.getClass().getName());
            }
        }

        Collections.sort(methodsList);
        parent.removeAllChildren();

        // the annotation nodes come first, in their previous order
        for (AnnotationNode node : annotations) {
            parent.add(node);
        }

        // all the nodes were removed from parent, add them back in order
        for (NodeStats node : methodsList) {
            parent.add(node);
        }
    }

    /**
     * The end marker is only looked for as the last child. Removing it clears the owner's
     * children. In tree mode the node is recorded, so postVisit fires one structure change for it.
     */
    private void removeEndMarker(NodeStats father) {
        int lastChildIndex = father.getChildCount() - 1;
        if (lastChildIndex >= 0) {
            TreeNode node = father.getChildAt(lastChildIndex);
            if (node instanceof NodeStats) {
                if (((NodeStats)node).getData() == CallTreeNode.EMPTY_DATA) {
                    father.remove(lastChildIndex);

                    father.getData().getOwner().clearChildren();

                    if (!flat) {
                        // mark this node as having changed structure,
                        // in postVisit a structure changed event will be fired
                        changedNodes.add(father);
                    }
                }
            }
        }
    }

    /**
     * A null or empty child list leaves existing annotation nodes untouched.
     */
    private void addAnnotations(NodeStats parent, AnnotationState annotationState) {
        List<ProfilePayload> children = annotationState.getChildList();
        if (children == null || children.size() == 0) {
            return;
        }

        // existing annotation nodes are replaced by new ones
        removeAnnotationNodes(parent);

        AnnotationNode annotationNode;
        Map<Integer,List<ProfilePayload>> map = ProfilePayload.groupByType(children);
        Map.Entry<Integer,List<ProfilePayload>> entry;

        for (Iterator<Map.Entry<Integer,List<ProfilePayload>>> it = map.entrySet().iterator(); it.hasNext(); ) {
            entry = it.next();
            annotationNode = new AnnotationNode(entry.getKey(), context.getSettings().getRegistry());
            addMethodNodes(annotationNode, entry.getValue());
            // Each group is inserted at index 0, so the groups end up in reverse order of map
            // iteration.
            parent.insert(annotationNode, 0);

            if (!flat && !hasChangedAncestor(parent)) {
                // nodes below a changed ancestor get a structure change event in postVisit
                treeModel.nodesWereInserted(parent, new int[]{0});
            }
        }
    }

    private void removeAnnotationNodes(NodeStats parent) {
        List removedNodes = new ArrayList();
        TreeNode entry;
        // Annotation nodes are expected as a block at the front. The scan stops at the first other
        // child.
        for (int i=0; i<parent.getChildCount(); i++) {
            entry = parent.getChildAt(i);
            if (entry instanceof AnnotationNode == false) {
                break;
            }

            removedNodes.add(entry);
        }

        int amount = removedNodes.size();
        if (amount > 0) {
            int[] indices = new int[amount];
            for (int i=0; i < indices.length; i++) {
                // Removing index 0 repeatedly strips the leading block. The indices 0..amount-1
                // are the positions before removal, as the event requires.
                indices[i] = i;
                parent.remove(0);
            }

            if (!flat && !hasChangedAncestor(parent)) {
                // nodes below a changed ancestor get a structure change event in postVisit
                Object[] nodes = removedNodes.toArray();
                treeModel.nodesWereRemoved(parent, indices, nodes);
            }
        }
    }

    private void addMethodNodes(AnnotationNode parent, List<ProfilePayload> children) {
        List<PayloadMeasureNode> nodes = new ArrayList<PayloadMeasureNode>();
        for (Iterator<ProfilePayload> it = children.iterator(); it.hasNext(); ) {
            nodes.add(new PayloadMeasureNode(treeModel, it.next()));
        }

        Collections.sort(nodes);
        for (Iterator<PayloadMeasureNode> it = nodes.iterator(); it.hasNext(); ) {
            parent.add(it.next());
        }
    }

    /**
     * Checks the given node itself and every ancestor. Every node on the way up is cast to
     * NodeStats, so another node type there throws ClassCastException.
     */
    private boolean hasChangedAncestor(TreeNode parent) {
        NodeStats node;

        do {
            node = (NodeStats)parent;
            if (changedNodes.contains(node)) {
                return true;
            }
            parent = parent.getParent();
        } while (parent != null);

        return false;
    }

}
