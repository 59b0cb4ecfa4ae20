/*
 * Merges every topmost subtree rooted at a node with the given id into one tree. Matches are
 * collected without descending into them, each subtree is copied under a new root, and children
 * that NodeOps.sameNode treats as equal are combined level by level with their values merged.
 * Top-level copies ignore line numbers, while deeper copies keep them. Every original node is
 * registered with its copy through the inherited mode, and details come from the shared
 * TreeBuilder when computeDetails is set.
 */
package com.zendeno.core.calltree;

import com.zendeno.api.platform.structures.Tree;
import com.zendeno.core.model.CallTree;
import com.zendeno.frontend.calltree.node.CountedNode;
import com.zendeno.core.util.TreeVisitor;

import java.util.ArrayList;
import java.util.List;

public class NodeMerger extends AbstractTreeOptions<NodeMerger>
{
    /**
     * nodeCount is the number of matches in the split tree; originalCount recounts them in the
     * unsplit input when splitting returned a different tree; with viewAll set, the first two
     * flags passed to buildNodes are both false.
     */
    public NodeMerger.CollapseResult collapseSubtrees(CallTree tree, long id, boolean withLineNumbers, boolean viewAll)
    {
        CallTree original = tree;
        tree = NodeOps.splitAtLines(tree, viewAll);
        List<CallTree> leaves = findMatching(tree, id);
        CallTree newRoot = tree.createNode(0L, (short)0);

        for (CallTree leaf : leaves)
        {
            mergeInto(newRoot, true, leaf);
        }
        int originalLeafCount = leaves.size();
        if (original != tree)
        {
            originalLeafCount = findMatching(original, id).size();
        }
        TreeBuilder.BuildResult details = null;
        if (computeDetails)
        {
            details = options.buildNodes(newRoot, !viewAll && withLineNumbers, !viewAll, true);
        }
        return new NodeMerger.CollapseResult(newRoot, leaves.size(), originalLeafCount, details);
    }

    private static List<CallTree> findMatching(CallTree root, final long id)
    {
        final List<CallTree> result = new ArrayList<>();
        root.accept(
                new TreeVisitor()
                {
                    public boolean enter(CallTree node)
                    {
                        if (node != root && node.getId() == id)
                        {
                            result.add(node);
                            // Returning false stops descent, so matches nested inside a match are
                            // not collected separately and instead come along with its subtree.
                            return false;
                        }
                        return true;
                    }

                    @Override
                    public boolean preVisit(Object object)
                    {
                        return enter((CallTree) object);
                    }
                }
        );
        return result;
    }

    /**
     * Depth-first copy: only the topmost call forces root mode, so every deeper level is matched
     * and copied with line numbers kept.
     */
    private void mergeInto(CallTree parentCopy, boolean forceRootMode, CallTree original)
    {
        CallTree copy = findOrCreateChild(parentCopy, original, forceRootMode);
        for (Tree child : original)
        {
            mergeInto(copy, false, (CallTree) child);
        }
    }

    private CallTree findOrCreateChild(CallTree parentCopy, CallTree original, boolean forceRootMode)
    {
        for (Tree child : parentCopy)
        {
            CallTree nodeChild = (CallTree) child;
            if (NodeOps.sameNode(original, nodeChild, forceRootMode))
            {
                // The first equal child absorbs the original's values; later siblings are not
                // checked.
                nodeChild.mergeValues(original);
                mode.register(original, nodeChild);
                return nodeChild;
            }
        }
        CallTree newChild = createChild(original, forceRootMode);
        parentCopy.addChild(newChild);
        mode.register(original, newChild);
        return newChild;
    }

    private static CallTree createChild(CallTree original, boolean forceRootMode)
    {
        // In root mode the copy's line number is 0.
        CallTree child = original.createNode(original.getId(), forceRootMode ? (short)0 : original.getLineNumber());
        child.mergeValues(original);
        return child;
    }

    public static class CollapseResult extends ResultBase
    {
        private int nodeCount;
        private int originalCount;

        public CollapseResult(CallTree tree, int nodeCount, int originalCount, TreeBuilder.BuildResult optionsResult)
        {
            super(tree, optionsResult);
            this.nodeCount = nodeCount;
            this.originalCount = originalCount;
        }

        public int getNodeCount()
        {
            return nodeCount;
        }

        /**
         * True only when there is at most one original match and the details are absent, have no
         * tree, have a top level of other than one node, or have a single top node with call count
         * 0; for example, one match whose lone details child has call count 5 is not trivial.
         */
        public boolean isTrivial()
        {
            return originalCount <= 1
                    && (
                    getBuildResult() == null || getBuildResult().getTree() == null || getBuildResult().getTree().getChildCount() != 1 || ((CountedNode) getBuildResult().getTree().children().next()).getCallCount() == 0);
        }
    }
}
