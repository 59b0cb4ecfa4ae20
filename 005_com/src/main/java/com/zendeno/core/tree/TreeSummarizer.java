/*
 * Builds summary trees for all occurrences of one method id in a call tree. buildNodes walks the
 * tree and adds each matching node's value and hit count into one top node. It then follows the
 * node's ancestor stack to grow a caller tree beneath that top node, and reports every reused or
 * created copy to a NodeMapper. In unmapped mode the totals of nested matches of the same method
 * are first subtracted through collectDeltas. buildResult can also expand that summary into paths,
 * merge them and summarize again for a tree view, and the summarize methods link results through
 * setNext.
 */
package com.zendeno.core.tree;

import com.zendeno.agent.util.MutableInt;
import com.zendeno.api.platform.structures.Tree;
import com.zendeno.core.calltree.request.CallTreeScope;
import com.zendeno.core.model.AsyncCallTreeNode;
import com.zendeno.core.model.CallTreeNode;
import com.zendeno.core.model.CallTreeNode2;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.core.model.PayloadEntry;
import com.zendeno.core.util.TreeVisitor;
import com.zendeno.core.util.collections.EntryStack;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Summarizes method nodes in a call tree.
 */
public class TreeSummarizer extends SummaryBase<TreeSummarizer> {
    /**
     * Method id under which applyMarkers files the marker children, and the id that summarize then
     * summarizes.
     */
    public static final long SEED = Long.reverseBytes(3) + 3;

    private boolean includeFlat = true;
    private boolean includeTree = true;

    /**
     * Both default to IDENTITY, which discards recordings; the primary mapper is used when
     * expanding paths and the secondary when summarizing the merged tree.
     */
    private NodeMapper primaryMapper = NodeMapper.IDENTITY;
    private NodeMapper secondaryMapper = NodeMapper.IDENTITY;

    public TreeSummarizer withPrimaryMapper(NodeMapper primaryMapper) {
        this.primaryMapper = primaryMapper;
        return this;
    }

    public TreeSummarizer withSecondaryMapper(NodeMapper secondaryMapper) {
        this.secondaryMapper = secondaryMapper;
        return this;
    }

    public TreeSummarizer withIncludeFlat(boolean includeFlat) {
        this.includeFlat = includeFlat;
        return this;
    }

    public TreeSummarizer withIncludeTree(boolean includeTree) {
        this.includeTree = includeTree;
        return this;
    }

    /**
     * Summarizes the methods in a call tree.
     */
    public SummaryNode summarize(CallTreeNode2 root, CallTreeScope scope, String description, int marker) {
        // When the tree has an async line number, a copy is built; otherwise the same tree is used
        // and the markers below are added to it in place.
        root = TreeUtils.separateAsync(root, false);
        // Markers must exist before buildResult runs, since they are the SEED-keyed nodes it
        // summarizes.
        applyMarkers(root, scope, description, marker);

        SummaryNode firstResult = null;
        if (includeFlat || includeTree) {
            firstResult = buildResult(root, SEED, false, true, description);
            // A single result links to itself, so following getNext cycles on one element; null is
            // returned when both flat and tree output are off.
            firstResult.setNext(firstResult);
        }

        return firstResult;
    }

    /**
     * Summarizes the nodes of the given method in a call tree.
     */
    public SummaryNode summarizeByValue(CallTreeNode2 root, long methodId, boolean excludeDeltaChildren) {
        root = TreeUtils.separateAsync(root, false);

        SummaryNode firstResult = null;
        // The flat result uses raw values with nested matches subtracted, while the tree result
        // uses each node's exclusive value.
        if (includeFlat) {
            firstResult = buildResult(root, methodId, false, excludeDeltaChildren, (String) null);
        }
        if (includeTree) {
            SummaryNode secondResult = buildResult(root, methodId, true, excludeDeltaChildren, (String) null);
            // With both results, flat links to tree and the tree result's next stays null; with
            // only flat, its next also stays null.
            if (firstResult != null) {
                firstResult.setNext(secondResult);
            } else {
                firstResult = secondResult;
                firstResult.setNext(firstResult);
            }
        }

        return firstResult;
    }

    private SummaryNode buildResult(CallTreeNode2 root, long methodId, boolean mapped, boolean excludeDeltaChildren, String description) {
        TreeView.TreeResult viewResult = null;

        SummaryResult summary = buildNodes(root, methodId, mapped, excludeDeltaChildren, rootMapper);

        if (withTree) {
            // A lone child with zero hits and zero value gives a view that holds only that child's
            // key, without expanding or merging.
            if (summary.node.getChildCount() == 1 && summary.node.getChild(0).getHitCount() == 0 &&
                    summary.node.getChild(0).getValue() == 0) {
                // a single empty child: the view tree only holds its key
                CallTreeNode2 rootTree = new CallTreeNode2(0, (short) 0);
                rootTree.findOrCreateChild(summary.node.getChild(0).getKey(), CallTreeNode2.FACTORY);
                viewResult = new TreeView.TreeResult(rootTree, 0);
            } else {
                // Otherwise the summary is expanded into full paths, merged and summarized again
                // in mapped mode, with the secondary mapper recording the copies.
                CallTreeNode2 pathTree = TreeUtils.expandPaths(summary.node, primaryMapper, false);

                SummaryResult mergedSummary = buildNodes(merger.merge(pathTree, true, true, false).getNode(), methodId, true, true, secondaryMapper);
                // getNodeTotal returns the third constructor value of SummaryResult, which
                // buildNodes fills with its async count.
                viewResult = new TreeView.TreeResult(mergedSummary.getNode(), mergedSummary.getNodeTotal());
            }
        }

        // getMaxDepth holds the matching-node count from buildNodes, which becomes the SummaryNode
        // count.
        return new SummaryNode(summary.getNode(), summary.getMaxDepth(), viewResult, description);
    }

    private SummaryResult buildNodes(CallTreeNode2 root, long methodId, boolean mapped, boolean excludeDeltaChildren, final NodeMapper cloneMap) {
        final Map<CallTreeNode2, NodeDelta> deltas;
        // Deltas are only needed for raw values; mapped mode takes exclusive values directly from
        // each node's children.
        if (!mapped) {
            deltas = collectDeltas(root, methodId);
        } else {
            deltas = Collections.emptyMap();
        }

        // The holder root takes the source root's node type and zero values; its only child, if
        // any, is the summarized method.
        final CallTreeNode2 result = root instanceof AsyncCallTreeNode ?
                new AsyncCallTreeNode(0, (short) 0) : new CallTreeNode2(0, (short) 0);
        final MutableInt nodeCount = new MutableInt();
        final MutableInt asyncCount = new MutableInt();

        root.accept(new TreeVisitor() {
            private Set<CallTreeNode2> countedAsync = Collections.newSetFromMap(new IdentityHashMap<>());
            private EntryStack<CallTreeNode2> ancestors = new EntryStack<>();

            @Override
            public boolean preVisit(Object o) {
                return enter((CallTreeNode2) o);
            }

            @Override
            public void postVisit(Object o) {
                exit((CallTreeNode2) o);
            }

            public boolean enter(CallTreeNode2 node) {
                // The walk root is never counted, even when its id matches.
                if (node != root && node.getMethodId() == methodId) {
                    ++nodeCount.value;
                    long value = mapped ? TreeUtils.exclusiveValue(node, null) : valueDelta(node, deltas);
                    int weight = node.getHitCount();
                    // When excludeDeltaChildren is false the weight stays the full hit count, even
                    // though the value is reduced.
                    if (excludeDeltaChildren)
                        weight = mapped ? TreeUtils.exclusiveWeight(node) : weightDelta(node, deltas);

                    CallTreeNode2 parentNode = rootChild(node, value, weight);

                    // Each match is recorded against every copy on its caller path, starting with
                    // the top child.
                    cloneMap.recordChild(node, parentNode);
                    if (node instanceof AsyncCallTreeNode) {
                        asyncCount.value += ((AsyncCallTreeNode) node).getAsyncCount();
                    }
                    // Index 0 is skipped; entries from the end down to 1 each become a child of
                    // the copy made in the previous step.
                    for (int i = ancestors.size() - 1; i > 0; --i) {
                        CallTreeNode2 ancestorNode = ancestors.get(i);
                        if (ancestorNode instanceof AsyncCallTreeNode) {
                            int ancAsyncCount = ((AsyncCallTreeNode) ancestorNode).getAsyncCount();
                            // An ancestor's async count is added only once, however many matches
                            // lie beneath it; the identity set remembers which ancestors were
                            // counted.
                            if (ancAsyncCount > 0 && countedAsync.add(ancestorNode)) {
                                asyncCount.value += ancAsyncCount;
                            }
                        }
                        // A child that matchesNode accepts is reused and receives the value and
                        // weight; otherwise a new copy is appended.
                        parentNode = findOrAddChild(parentNode, ancestorNode, value, weight);
                        cloneMap.recordChild(node, parentNode);
                    }
                }
                // Every node is pushed, matching or not, so exit can pop unconditionally and the
                // stack follows the current path.
                ancestors.push(node);
                return true;
            }

            private CallTreeNode2 rootChild(CallTreeNode2 node, long exclValue, int weight) {
                CallTreeNode2 parentNode;
                if (result.getChildCount() == 0) {
                    parentNode = copyNode(node, (short) 0, exclValue, weight);
                    result.appendChild(parentNode);
                } else {
                    parentNode = result.getChild(0);
                    parentNode.addValues(exclValue, weight);
                }
                return parentNode;
            }

            public void exit(CallTreeNode2 method) {
                ancestors.pop();
            }
        });

        // The filter is applied to the summary subtree only when at least one node matched.
        if (result.getChildCount() == 1)
            result.getChild(0).applyFilter(CallTreeNode2.EMPTY_FILTER, true);
        return new SummaryResult(result, nodeCount.value, asyncCount.value);
    }

    /**
     * Value minus the summed values of the nearest nested matches: 100 with nested matches of 30
     * and 20 gives 50, and a node without an entry keeps its full value.
     */
    private static long valueDelta(CallTreeNode2 node, Map<CallTreeNode2, NodeDelta> deltas) {
        NodeDelta delta = deltas.get(node);
        if (delta == null)
            return node.getValue();

        return node.getValue() - delta.value;
    }

    /**
     * Same rule for hit counts: 10 hits with nested matches holding 4 in total gives 6.
     */
    private static int weightDelta(CallTreeNode2 node, Map<CallTreeNode2, NodeDelta> deltas) {
        NodeDelta delta = deltas.get(node);
        if (delta == null)
            return node.getHitCount();

        return node.getHitCount() - delta.weight;
    }

    /**
     * Linear scan of the parent's children; the first one matching is updated in place and
     * returned.
     */
    private static CallTreeNode2 findOrAddChild(CallTreeNode2 parent, CallTreeNode2 match, long value, int weight) {
        for (Tree tree : parent) {
            CallTreeNode2 child = (CallTreeNode2) tree;
            if (child.matchesNode(match)) {
                child.addValues(value, weight);
                return child;
            }
        }

        CallTreeNode2 child = copyNode(match, match.getLineNumber(), value, weight);
        parent.appendChild(child);
        return child;
    }

    /**
     * An async source has its async info copied onto the new node, and the value and weight are
     * added to the fresh node.
     */
    public static CallTreeNode2 copyNode(CallTreeNode2 match, short lineNumber, long value, int weight) {
        CallTreeNode2 child;
        if (match instanceof AsyncCallTreeNode) {
            child = new AsyncCallTreeNode(match.getMethodId(), lineNumber);
            ((AsyncCallTreeNode) child).copyAsyncInfo((AsyncCallTreeNode)match);
        } else {
            child = new CallTreeNode2(match.getMethodId(), lineNumber);
        }
        child.addValues(value, weight);
        return child;
    }

    /**
     * Maps each matching node, by identity, to the summed totals of the matches nested directly in
     * it, with no other match between them.
     */
    private static IdentityHashMap<CallTreeNode2, NodeDelta> collectDeltas(CallTreeNode2 root, final long methodId) {
        final IdentityHashMap<CallTreeNode2, NodeDelta> result = new IdentityHashMap<>();

        root.accept(new TreeVisitor() {
            private EntryStack<PendingNode> pending = new EntryStack<>();

            @Override
            public boolean preVisit(Object o) {
                return enter((CallTreeNode2) o);
            }

            @Override
            public void postVisit(Object o) {
                exit((CallTreeNode2) o);
            }

            public boolean enter(CallTreeNode2 node) {
                if (node != root && node.getMethodId() == methodId) {
                    // Only the nearest enclosing match receives this node's totals, so a third
                    // nested level is subtracted from its own parent only.
                    if (!pending.isEmpty())
                        pending.peek().delta.accumulate(node);

                    pending.push(new PendingNode(node));
                }

                return true;
            }

            public void exit(CallTreeNode2 node) {
                // Enter and exit apply the same test, so every push is paired with a pop.
                if (node != root && node.getMethodId() == methodId) {
                    PendingNode pop = pending.pop();
                    result.put(pop.node, pop.delta);
                }
            }
        });

        return result;
    }

    /**
     * Pairs a matching node with the delta filled in while its subtree is visited.
     */
    private static final class PendingNode {
        private final CallTreeNode2 node;
        private final NodeDelta delta = new NodeDelta();

        public PendingNode(CallTreeNode2 node) {
            this.node = node;
        }
    }

    private static final class NodeDelta {
        long value;
        int weight;

        public void accumulate(CallTreeNode2 node2) {
            value += node2.getValue();
            weight += node2.getHitCount();
        }
    }

    private static void applyMarkers(CallTreeNode2 result, final CallTreeScope scope, final String description, final int itemType) {
        if (result instanceof CallTreeNode) {
            final int baseOffset = scope.getOffset();
            result.accept(new TreeVisitor() {
                @Override
                public void postVisit(Object o) {
                    apply((CallTreeNode2) o);
                }

                public void apply(CallTreeNode2 node) {
                    List<PayloadEntry> payloads = node.getEntries();
                    if (payloads != null) {
                        for (PayloadEntry entry : payloads) {
                            if (entry.getType() == itemType && description.equals(entry.getDescription())) {
                                CallTreeNode2 child = node.findOrCreateChild(new ObjectLocation(SEED, (short) 0), CallTreeNode2.FACTORY);
                                // Several matching entries on one node add into the same marker
                                // child.
                                child.addValues(entry.getTime(baseOffset), entry.getCount());
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * The constructor takes the summary root, the matching-node count and the async count, in that
     * order.
     */
    private static class SummaryResult {
        private CallTreeNode2 node;
        private int maxDepth;
        private int nodeTotal;

        public SummaryResult(CallTreeNode2 node, int maxDepth, int nodeTotal) {
            this.node = node;
            this.maxDepth = maxDepth;
            this.nodeTotal = nodeTotal;
        }

        public CallTreeNode2 getNode() {
            return node;
        }

        public int getMaxDepth() {
            return maxDepth;
        }

        public int getNodeTotal() {
            return nodeTotal;
        }
    }

    /**
     * One result in the chain built by the summarize methods; label is null for summarizeByValue.
     */
    public static class SummaryNode extends ViewedNode {
        private int count;
        private SummaryNode next;
        private String label;

        public SummaryNode(CallTreeNode2 node, int count, TreeView.TreeResult view, String label) {
            super(node, view);
            this.count = count;
            this.label = label;
        }

        public SummaryNode getNext() {
            return next;
        }

        /**
         * Private, so only TreeSummarizer links results.
         */
        private void setNext(SummaryNode next) {
            this.next = next;
        }

        public int getCount() {
            return count;
        }

        public String getLabel() {
            return label;
        }
    }
}
