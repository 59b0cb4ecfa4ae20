/*
 * Static helpers that build and update call trees for event views. addSamples and buildMergedTree
 * assemble CallTreeNode trees, the latter with TreeBuilder, by merging per-method subtrees into a
 * copy of a root tree and handing the result, with its top-level sum, to a threads view.
 * RowIterator walks chosen rows of a grid model as probe events. The two refresh methods keep the
 * node held by a call tree view in step with its tree model and report the affected nodes as
 * changed.
 */
package com.zendeno.frontend.viewers.analysis.events;

import com.zendeno.agent.probe.data.ProbeEvent;
import com.zendeno.core.calc.trees.TreeBuilder;
import com.zendeno.core.data.merge.MergeMode;
import com.zendeno.core.model.CallTreeNode;
import com.zendeno.core.model.Sample;
import com.zendeno.core.model.TreeSortOrder;
import com.zendeno.frontend.FrontendSession;
import com.zendeno.frontend.ui.views.grid.GridModel;
import com.zendeno.frontend.tree.node.PayloadBase;
import com.zendeno.frontend.calltree.CallTreeView;
import com.zendeno.frontend.calltree.MethodTreeModel;
import com.zendeno.frontend.viewers.analysis.calltree.MethodTreeNode;
import com.zendeno.frontend.viewers.analysis.options.SessionOptions;
import com.zendeno.frontend.view.profiling.threads.AbstractThreadsView;
import com.zendeno.frontend.viewers.probes.rows.ProbeRow;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.tree.TreePath;

public class TreeUtils {
    /**
     * Yields rows in the order of the given index array, starting at the first; nextRow casts each
     * row to ProbeRow, so every listed row must be one, and calling it after the end throws
     * ArrayIndexOutOfBoundsException.
     */
    public static class RowIterator implements Iterator {
        private final GridModel rows;
        private int position;
        private final int[] rowIndices;

        public RowIterator(int[] rowIndices, GridModel rows) {
            this.rowIndices = rowIndices;
            this.rows = rows;
        }

        @Override
        public boolean hasNext() {
            return position < rowIndices.length;
        }

        public ProbeEvent nextRow() {
            return ((ProbeRow)rows.getRowAt(rowIndices[position++])).getProbe();
        }

        @Override
        public Object next() {
            return nextRow();
        }
    }

    public static void addSamples(List<Sample> samples, CallTreeNode root, long value) {
        CallTreeNode current = root;
        for (Sample sample : samples) {
            // Each sample goes one level deeper than the one before, so samples a, b, c with value
            // 5 give the path root, a, b, c, with 5 and a count of 1 added to each node; a value
            // of Long.MIN_VALUE is added as 0.
            current = current.getOrAddChild(sample, CallTreeNode.DEFAULT_MODE);
            current.addSample(value == Long.MIN_VALUE ? 0 : value, 1);
        }
    }

    public static void buildMergedTree(AbstractThreadsView t, boolean removeThreadInfo, boolean partial, Set<MethodTreeNode> selectedNodes, CallTreeNode root, FrontendSession session) {
        // The selected nodes' subtrees are merged into this copy, which becomes the data handed to
        // the view.
        CallTreeNode mergedTree = TreeUtils.createTreeCopy(root, session, partial);

        if (selectedNodes != null) {
            for (MethodTreeNode node : selectedNodes) {
                CallTreeNode subTree = TreeUtils.createSubtree(node, session, root);

                // If we create a subtree for an empty method node, keep the existing tree in place
                if (subTree.getChildCount() == 0) continue;

                // Only the first child of the subtree's root is used; its children replace the
                // children of the matching node.
                CallTreeNode subRoot = subTree.getChild(0);

                // Only top-level children of the copy are searched; a node whose key matches none
                // of them is skipped.
                CallTreeNode subNode = findChildByValue(mergedTree, node.getNodeData().getKey());

                if (subNode != null) {
                    subNode.clearChildren();

                    for (Iterator<CallTreeNode> it = subRoot.childIterator(); it.hasNext(); ) {
                        subNode.addChild(it.next());
                    }
                }
            }
        }

        // The maximum passed to the view is the sum of the top-level values, not a recursive
        // total.
        long maxValue = sumValues(mergedTree);

        t.setData(mergedTree, maxValue, removeThreadInfo);
    }

    private static CallTreeNode findChildByValue(CallTreeNode root, long key) {
        for (Iterator<CallTreeNode> it = root.childIterator(); it.hasNext(); ) {
            CallTreeNode child = it.next();

            // Returns the first direct child with an equal key, or null; grandchildren are not
            // searched.
            if (child.getKey() == key) return child;
        }

        return null;
    }

    private static CallTreeNode createTreeCopy(CallTreeNode root, FrontendSession session, boolean partial) {
        TreeBuilder composer = new TreeBuilder(session.getSessionData(), SessionOptions.of(session), false);
        CallTreeNode result = composer.build(root, MergeMode.SEPARATE, false, true, TreeSortOrder.DEFAULT, 0, partial);
        // The root's marked flag is cleared on the copy before it is returned.
        result.setFlag(CallTreeNode.MARKED_FLAG, false);

        return result;
    }

    private static long sumValues(CallTreeNode node) {
        long result = 0;
        // Example: children with values 3 and 4 give 7, and a node without children gives 0.
        List<CallTreeNode> children = CallTreeNode.toList(node.childIterator());
        for (Iterator<CallTreeNode> it = children.iterator(); it.hasNext(); ) {
            CallTreeNode child = it.next();
            result += child.getValue();
        }
        return result;
    }

    public static CallTreeNode createSubtree(MethodTreeNode phantomNode, FrontendSession session, CallTreeNode root) {
        TreeBuilder composer = new TreeBuilder(session.getSessionData(), SessionOptions.of(session), false);
        // The subtree is built for the id of the given node's method reference.
        CallTreeNode result = composer.buildSubtree(root, MergeMode.SEPARATE, false, true, true, phantomNode.getMethodRef().getId());

        return result;
    }

    private static PayloadBase findNodeToSelect(CallTreeView t, PayloadBase old) {
        return t.getPathBuilder().findNode(
                old, t.getTreeContainer().getTree().getModel()
        );
    }

    /**
     * Looks up the counterpart of the held node in the tree's current model; if one is found it
     * becomes the held node and is reported as changed, otherwise the holder keeps its old node.
     */
    public static <T extends CallTreeView & NodeHolder> void refreshSelectedNode(T t) {
        PayloadBase old = t.getNode();
        if (old != null) {
            PayloadBase current = findNodeToSelect(t, old);
            if (current != null) {
                t.setNode(current);
                t.getTreeContainer().getTree().getModel().nodeChanged(current);
            }
        }
    }

    public static <T extends CallTreeView & NodeHolder> void refreshPathNode(TreePath newPath, T t) {
        PayloadBase old = t.getNode();
        // The path's last element must be a PayloadBase, or the cast throws ClassCastException.
        PayloadBase newNode = (PayloadBase) newPath.getLastPathComponent();
        t.setNode(newNode);
        MethodTreeModel model = t.getCurrentModel();
        // Both the new node and the previous one are reported as changed; a null previous node is
        // skipped.
        model.nodeChanged(newNode);
        if (old != null) {
            model.nodeChanged(old);
        }
    }

    /**
     * Private so the class holds only static members and cannot be instantiated from outside.
     */
    private TreeUtils() {
    }
}
