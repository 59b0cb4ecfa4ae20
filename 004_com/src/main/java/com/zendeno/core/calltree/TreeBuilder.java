package com.zendeno.core.calltree;

import com.zendeno.api.platform.structures.Tree;
import com.zendeno.core.heap2.CallTreeNode2;
import com.zendeno.core.events.TimedProfileNode;
import com.zendeno.core.util.NoOpVisitor;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a view that merges the subtrees of all calls of a given method into a single tree.
 */
public class TreeBuilder extends TreeBuilderBase<TreeBuilder>
{
    /**
     * The field mergeEnabled decides whether the aggregate is built; the mergeEnabled parameter
     * only feeds the subtree-times flag passed to buildAggregate.
     */
    public ViewResult buildView(CallTreeNode2 root, long nodeId, boolean mergeEnabled, boolean onlyVisibleMethods) {
        CallTreeNode2 originalRoot = root;
        root = CallTreeFinalizer.finalizeTree(root, onlyVisibleMethods);
        List<CallTreeNode2> nodeList = findNodesByValue(root, nodeId);
        // All occurrences are merged below a node keyed by method 0 and line 0, which acts as the
        // root of the view.
        CallTreeNode2 mergedRoot = root.getOrCreateChild(0, (short)0);
        // Only the top level ignores the line number, so all occurrences fold into one child
        // whatever their call site; deeper levels keep line numbers.
        for (CallTreeNode2 node : nodeList)
            mergeChildren(mergedRoot, true, node);
        int nodeCount = nodeList.size();
        // the finalized tree may contain fewer occurrences than the original one
        if (originalRoot != root)
            nodeCount = findNodesByValue(originalRoot, nodeId).size();
        MergedTreeBuilder.MergeResult mergeResult = null;
        if (this.mergeEnabled)
            mergeResult = merger.buildAggregate(mergedRoot, !onlyVisibleMethods && mergeEnabled, !onlyVisibleMethods, true);
        // nodeCount gets the occurrences in the finalized tree and visibleCount those in the
        // original tree; isTrivial reads only visibleCount.
        return new ViewResult(mergedRoot, nodeList.size(), nodeCount, mergeResult);
    }

    private static List<CallTreeNode2> findNodesByValue(CallTreeNode2 root, final long nodeId) {
        final List<CallTreeNode2> result = new ArrayList<CallTreeNode2>();
        root.traverse(new NoOpVisitor() {
            public boolean visitNode(CallTreeNode2 node) {
                // The start node never counts. A match returns false and other nodes return true,
                // so a nested call inside a match is taken in with that match's subtree rather
                // than listed separately.
                if (node != root && node.getMethodId() == nodeId) {
                    result.add(node);
                    return false;
                }
                return true;
            }

            @Override
            public boolean preVisit(Object o) {
                return visitNode((CallTreeNode2) o);
            }
        });
        return result;
    }

    /**
     * Merges {@code node} and its subtree below {@code root}.
     */
    private void mergeChildren(CallTreeNode2 root, boolean ignoreLocation, CallTreeNode2 node) {
        CallTreeNode2 result = findOrCreateChild(root, node, ignoreLocation);
        for (Tree child : node)
            mergeChildren(result, false, (CallTreeNode2) child);
    }

    /**
     * Searches the existing children of {@code result} for a child that matches {@code node} and merges {@code node} into it.
     * If none of the children matches, a copy of {@code node} is added to {@code result}.
     */
    private CallTreeNode2 findOrCreateChild(CallTreeNode2 result, CallTreeNode2 node, boolean ignoreLocation) {
        for (Object n : result) {
            CallTreeNode2 child = (CallTreeNode2) n;
            if (CallTreeFinalizer.matches(node, child, ignoreLocation)) {
                child.mergeFrom(node);
                ParentLinker.link(node, child);
                return child;
            }
        }
        CallTreeNode2 mergedNode = copyNode(node, ignoreLocation);
        result.addChild(mergedNode);
        ParentLinker.link(node, mergedNode);
        return mergedNode;
    }

    private static CallTreeNode2 copyNode(CallTreeNode2 node, boolean ignoreLocation) {
        CallTreeNode2 mergedNode = node.getOrCreateChild(node.getMethodId(),
                ignoreLocation ? 0 : node.getLineNumber());
        mergedNode.mergeFrom(node);
        return mergedNode;
    }

    public static class ViewResult extends AnnotatedNode
    {
        private int nodeCount, visibleCount;

        public ViewResult(CallTreeNode2 root, int nodeCount, int visibleCount, MergedTreeBuilder.MergeResult result) {
            super(root, result);
            this.nodeCount = nodeCount;
            this.visibleCount = visibleCount;
        }

        public int getNodeCount() {
            return nodeCount;
        }

        /**
         * Returns whether this view is trivial, i.e. at most one occurrence was found and the merged tree does not have
         * a single child with a non-zero call count.
         */
        public boolean isTrivial() {
            // More than one occurrence is never trivial. With at most one, the view is trivial
            // unless the aggregate has exactly one child with a non-zero call count.
            if (visibleCount <= 1) {
                MergedTreeBuilder.MergeResult mergeResult = getResult();
                return mergeResult == null || mergeResult.getRoot() == null || mergeResult.getRoot().getChildCount() != 1
                        || ((TimedProfileNode)mergeResult.getRoot().children().next()).getCallCount() == 0;
            }
            return false;
        }
    }
}
