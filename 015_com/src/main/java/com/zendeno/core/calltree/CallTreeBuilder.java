/*
 * Builds trees around one node id. Each pass walks a call tree, merges every node below the root
 * with that id into a single top node, and hangs each match's ancestors beneath it, nearest first,
 * adding the match's value and weight along the whole chain. build can run a normal pass, which
 * subtracts nested matches found by indexDescendants, and an inverted pass, which takes self
 * values from NodeOps. buildAnnotated first turns matching annotation entries into child nodes
 * with ANNOTATION_TYPE, then runs one pass on that id. When computeDetails is set, each pass also
 * collapses a rebuilt, TreeBuilder-processed copy of its output into a details tree.
 */
package com.zendeno.core.calltree;

import com.zendeno.agent.util.IntHolder;
import com.zendeno.api.platform.structures.Tree;
import com.zendeno.core.tree.AnnotationEntry;
import com.zendeno.core.model.CallTree;
import com.zendeno.frontend.calltree.node.CountedNode;
import com.zendeno.core.tree.ExecutionSiteTree;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.core.request.ThreadStateFilter;
import com.zendeno.core.util.TreeVisitor;
import com.zendeno.core.util.collection.EntryList;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CallTreeBuilder extends AbstractTreeOptions<CallTreeBuilder>
{
    /**
     * Id given to the annotation child nodes that annotateNodes adds, and the id that
     * buildAnnotated collapses on.
     */
    public static final long ANNOTATION_TYPE = Long.reverseBytes(3L) + 3L;
    private boolean collectNormal = true;
    private boolean collectInverted = true;
    /**
     * childMode is handed to NodeOps.rebuildTree before details are built; rootMode is the NodeSet
     * the details collapse registers nodes with.
     */
    private NodeSet childMode = NodeSet.DEFAULT;
    private NodeSet rootMode = NodeSet.DEFAULT;

    public CallTreeBuilder setChildMode(NodeSet mode)
    {
        childMode = mode;
        return this;
    }

    public CallTreeBuilder setRootMode(NodeSet rootMode)
    {
        this.rootMode = rootMode;
        return this;
    }

    public CallTreeBuilder setCollectNormal(boolean collectNormal)
    {
        this.collectNormal = collectNormal;
        return this;
    }

    public CallTreeBuilder setCollectInverted(boolean collectInverted)
    {
        this.collectInverted = collectInverted;
        return this;
    }

    /**
     * Only one pass runs, normal and with line-number weights, even when only collectInverted is
     * set; the result is its own parent, and null is returned when neither collect flag is set.
     */
    public Result buildAnnotated(CallTree tree, ThreadStateFilter threadState, String description, int annotationType)
    {
        tree = NodeOps.splitAtLines(tree, false);
        // Must run before the pass, because the pass matches on the annotation children this step
        // adds.
        annotateNodes(tree, threadState, description, annotationType);
        Result result = null;
        if (collectNormal || collectInverted)
        {
            result = buildPass(tree, ANNOTATION_TYPE, false, true, description);
            result.setParent(result);
        }
        return result;
    }

    /**
     * With both flags the normal result is returned and its parent is the inverted result; with
     * one flag that pass's result is returned as its own parent; with neither, null.
     */
    public Result build(CallTree tree, long id, boolean withLineNumbers)
    {
        tree = NodeOps.splitAtLines(tree, false);
        Result result = null;
        if (collectNormal)
        {
            result = buildPass(tree, id, false, withLineNumbers, null);
        }
        if (collectInverted)
        {
            Result result2 = buildPass(tree, id, true, withLineNumbers, null);
            if (result != null)
            {
                result.setParent(result2);
            }
            else
            {
                result = result2;
                result.setParent(result);
            }
        }
        return result;
    }

    /**
     * The main collapse registers with the inherited mode; the Result's sample count is the number
     * of matching nodes found, and the label is null when called from build.
     */
    private Result buildPass(CallTree tree, long id, boolean reverse, boolean withLineNumbers, String label)
    {
        TreeBuilder.BuildResult details = null;
        PassResult passResult = collapseTree(tree, id, reverse, withLineNumbers, mode);
        if (computeDetails)
        {
            // A lone top node with zero count and zero value gets no real details: the details
            // tree is a fresh root holding one empty child keyed like that node, at depth 0.
            if (passResult.getRoot().getChildCount() == 1 && passResult.getRoot().getChild(0).getCount() == 0 && passResult.getRoot().getChild(0).getValue() == 0L)
            {
                CallTree synth = new CallTree(0L, (short)0);
                synth.getOrAddChild(passResult.getRoot().getChild(0).getKey(), CallTree.NODE_FACTORY);
                details = new TreeBuilder.BuildResult(synth, 0);
            }
            else
            {
                // Otherwise the output is rebuilt with childMode, processed by TreeBuilder, and
                // collapsed again on the same id as an inverted, line-number pass that registers
                // with rootMode.
                CallTree root = NodeOps.rebuildTree(passResult.getRoot(), childMode, false);
                TreeBuilder.BuildResult buildResult = options.buildNodes(root, true, true, false);
                PassResult detailPass = collapseTree(buildResult.getTree(), id, true, true, rootMode);
                details = new TreeBuilder.BuildResult(detailPass.getRoot(), detailPass.getMaxDepth());
            }
        }
        return new Result(passResult.getRoot(), passResult.getTotalCount(), details, label);
    }

    /**
     * The mode parameter shadows the inherited field, so each caller picks the NodeSet to register
     * with; only the normal pass indexes nested matches, and the inverted pass gets an empty map
     * it never reads.
     */
    private PassResult collapseTree(CallTree tree, long id, boolean reverse, boolean withLineNumbers, NodeSet mode)
    {
        Map<CallTree, Totals> childTotals = !reverse ? indexDescendants(tree, id) : Collections.<CallTree, Totals>emptyMap();
        // The new root has the same node class as the input, CountedNode or plain CallTree.
        final CallTree newRoot = (tree instanceof CountedNode) ? new CountedNode(0L, (short)0) : new CallTree(0L, (short)0);
        // totalCount counts matching nodes; notCollapsedCallCount sums the call counts of matched
        // CountedNodes plus, once each, those of their CountedNode ancestors with a positive call
        // count.
        final IntHolder totalCount = new IntHolder();
        final IntHolder notCollapsedCallCount = new IntHolder();

        tree.accept(new TreeVisitor()
        {
            // Identity set, so an ancestor shared by several matches adds its call count only
            // once.
            private Set<CallTree> countedNodes = Collections.newSetFromMap(new IdentityHashMap<CallTree, Boolean>());
            // While enter runs, this holds the path from the visited tree's root to the current
            // node's parent, because a node is pushed only after it has been handled.
            private EntryList<CallTree> list = new EntryList<>();

            public boolean enter(CallTree node)
            {
                // The visited tree's own root never matches, even if its id equals id; descent
                // continues into a match, so nested matches are each collapsed too.
                if (node != tree && node.getId() == id)
                {
                    totalCount.value++;
                    // Normal pass example: a match with value 100 whose nearest nested match has
                    // value 30 contributes 70, so nested time is not counted twice.
                    long selfValue = reverse ? NodeOps.selfValue(node, null) : CallTreeBuilder.exclusiveValue(node, childTotals);
                    // Weight is the raw count unless withLineNumbers is set, in which case it is
                    // the exclusive count in the normal pass or NodeOps.selfWeight in the inverted
                    // pass.
                    int selfWeight = node.getCount();
                    if (withLineNumbers)
                    {
                        selfWeight = reverse ? NodeOps.selfWeight(node) : CallTreeBuilder.exclusiveCount(node, childTotals);
                    }
                    CallTree targetChild;
                    // Every match merges into one top node: the first creates it with line number
                    // 0 and later ones add to it, so newRoot never has more than one child.
                    if (newRoot.getChildCount() == 0)
                    {
                        targetChild = CallTreeBuilder.copyNode(node, (short)0, selfValue, selfWeight);
                        newRoot.addChild(targetChild);
                    }
                    else
                    {
                        targetChild = newRoot.getChild(0);
                        targetChild.addValues(selfValue, selfWeight);
                    }
                    // Each original match is registered with the merged top node, then with every
                    // ancestor copy on its chain.
                    mode.register(node, targetChild);

                    if (node instanceof CountedNode)
                    {
                        notCollapsedCallCount.value += ((CountedNode) node).getCallCount();
                    }
                    // attach the ancestors of the matching node below it, nearest ancestor first
                    for (int depth = list.size() - 1; depth > 0; depth--)
                    {
                        // The loop stops before index 0, so the visited tree's root is never
                        // copied into the chain.
                        CallTree connectNode = list.get(depth);
                        if (connectNode instanceof CountedNode)
                        {
                            int callCount = ((CountedNode) connectNode).getCallCount();
                            if (callCount > 0)
                            {
                                if (countedNodes.add(connectNode))
                                {
                                    notCollapsedCallCount.value += callCount;
                                }
                            }
                        }
                        // Each ancestor copy receives the match's self value and weight; an
                        // existing child that matches the ancestor is reused, so ancestor paths
                        // shared by several matches merge.
                        targetChild = CallTreeBuilder.findOrAddChild(targetChild, connectNode, selfValue, selfWeight);
                        mode.register(node, targetChild);
                    }
                }
                // Pushed after matching, so the chain loop above sees only ancestors; exit pops
                // the node again.
                list.push(node);
                return true;
            }

            public void exit(CallTree node)
            {
                list.pop();
            }

            @Override
            public void postVisit(Object object)
            {
                exit((CallTree) object);
            }

            @Override
            public boolean preVisit(Object object)
            {
                return enter((CallTree) object);
            }
        });

        // newRoot has a child only if some match was found, and that top node is marked expanded.
        if (newRoot.getChildCount() == 1)
        {
            newRoot.getChild(0).setFlag(CallTree.EXPANDED, true);
        }
        return new PassResult(newRoot, totalCount.value, notCollapsedCallCount.value);
    }

    /**
     * Node value minus the summed values of its nearest nested matches; a node with no map entry
     * keeps its full value.
     */
    private static long exclusiveValue(CallTree node, Map<CallTree, Totals> childTotals)
    {
        Totals totals = childTotals.get(node);
        if (totals == null)
        {
            return node.getValue();
        }
        return node.getValue() - totals.totalValue;
    }

    /**
     * Same subtraction for counts: count 10 with nested matches totalling 3 gives 7.
     */
    private static int exclusiveCount(CallTree node, Map<CallTree, Totals> childTotals)
    {
        Totals totals = childTotals.get(node);
        if (totals == null)
        {
            return node.getCount();
        }
        return node.getCount() - totals.totalCount;
    }

    /**
     * Linear scan of the parent's children: the first that matches takes the added values,
     * otherwise a copy keeping the ancestor's own line number is appended.
     */
    private static CallTree findOrAddChild(CallTree parent, CallTree targetNode, long value, int count)
    {
        for (Tree tree : parent)
        {
            CallTree treeNode = (CallTree) tree;
            if (treeNode.matches(targetNode))
            {
                treeNode.addValues(value, count);
                return treeNode;
            }
        }
        CallTree call = copyNode(targetNode, targetNode.getLineNumber(), value, count);
        parent.addChild(call);
        return call;
    }

    /**
     * The copy keeps the model's id but takes the given line number and starts from the given
     * value and count; CountedNode models also pass on their extra data through copyFrom.
     */
    public static CallTree copyNode(CallTree model, short lineNumber, long value, int count)
    {
        CallTree newNode;
        if (model instanceof CountedNode)
        {
            newNode = new CountedNode(model.getId(), lineNumber);
            ((CountedNode) newNode).copyFrom((CountedNode) model);
        }
        else
        {
            newNode = new CallTree(model.getId(), lineNumber);
        }
        newNode.addValues(value, count);
        return newNode;
    }

    /**
     * Maps each match, by identity, to the totals of its nearest matching descendants only, since
     * a deeper match adds itself to its own nearest enclosing match and not further up; matches
     * with no nested match get zero totals.
     */
    private static IdentityHashMap<CallTree, Totals> indexDescendants(CallTree root, long id)
    {
        final IdentityHashMap<CallTree, Totals> result = new IdentityHashMap<>();
        root.accept(new TreeVisitor()
        {
            private EntryList<CallTreeBuilder.Frame> stack = new EntryList<>();

            public boolean enter(CallTree node)
            {
                if (node != root && node.getId() == id)
                {
                    // Only matches push frames, so the stack top is the nearest enclosing match.
                    if (!stack.isEmpty())
                    {
                        stack.peek().totals.accumulate(node);
                    }
                    stack.push(new CallTreeBuilder.Frame(node));
                }
                return true;
            }

            public void exit(CallTree node)
            {
                // Exit tests the same condition as enter so each pop pairs with its push; by then
                // the match's whole subtree has been visited and its totals are complete.
                if (node != root && node.getId() == id)
                {
                    CallTreeBuilder.Frame f = stack.pop();
                    result.put(f.node, f.totals);
                }
            }

            @Override
            public void postVisit(Object object)
            {
                exit((CallTree) object);
            }

            @Override
            public boolean preVisit(Object object)
            {
                return enter((CallTree) object);
            }
        });
        return result;
    }

    /**
     * Only ExecutionSiteTree inputs are annotated; other trees are left unchanged.
     */
    private static void annotateNodes(CallTree tree, ThreadStateFilter threadState, final String description, final int annotationType)
    {
        if (tree instanceof ExecutionSiteTree)
        {
            // The thread state's id selects which time each annotation entry reports.
            final int state = threadState.getId();
            tree.accept(
                    new TreeVisitor()
                    {
                        public void annotate(CallTree node)
                        {
                            List<AnnotationEntry> nodeAnnotations = node.getAnnotations();
                            if (nodeAnnotations != null)
                            {
                                for (AnnotationEntry ae : nodeAnnotations)
                                {
                                    if (ae.getType() == annotationType && description.equals(ae.getDescription()))
                                    {
                                        node.getOrAddChild(new ObjectLocation(ANNOTATION_TYPE, (short)0), CallTree.NODE_FACTORY).addValues(ae.getTime(state), ae.getCount());
                                    }
                                }
                            }
                        }

                        @Override
                        public void postVisit(Object object)
                        {
                            annotate((CallTree) object);
                        }
                    }
            );
        }
    }

    /**
     * Running sums of value and count over the nearest nested matches of one match.
     */
    private static final class Totals
    {
        long totalValue;
        int totalCount;

        public void accumulate(CallTree node)
        {
            totalValue += node.getValue();
            totalCount += node.getCount();
        }
    }

    /**
     * Stack entry pairing a match with the totals its nearest nested matches add into.
     */
    private static final class Frame
    {
        private final CallTree node;
        private final Totals totals = new Totals();

        public Frame(CallTree node)
        {
            this.node = node;
        }
    }

    /**
     * Pass output: the collapsed tree, the number of matching nodes as sample count, an optional
     * label, and a parent link that only the builder sets.
     */
    public static class Result extends ResultBase
    {
        private int sampleCount;
        private Result parent;
        private String label;

        public Result(CallTree tree, int sampleCount, TreeBuilder.BuildResult optionsResult, String label)
        {
            super(tree, optionsResult);
            this.sampleCount = sampleCount;
            this.label = label;
        }

        public Result getParent()
        {
            return parent;
        }

        private void setParent(Result parent)
        {
            this.parent = parent;
        }

        public int getSampleCount()
        {
            return sampleCount;
        }

        public String getLabel()
        {
            return label;
        }
    }

    /**
     * Carries one collapse's root and its number of matching nodes, plus a third int that is
     * passed on as the BuildResult depth.
     */
    private static class PassResult
    {
        private CallTree root;
        private int totalCount;
        private int maxDepth;

        public PassResult(CallTree root, int totalCount, int maxDepth)
        {
            this.root = root;
            this.totalCount = totalCount;
            this.maxDepth = maxDepth;
        }

        public CallTree getRoot()
        {
            return root;
        }

        public int getTotalCount()
        {
            return totalCount;
        }

        public int getMaxDepth()
        {
            return maxDepth;
        }
    }
}
