/*
 * Dispatches aggregation requests to the builders and analyzers. Flag requests choose between
 * transitive and plain outgoing builders, class-tree and incoming builders, and the two dominator
 * analyzers. The plain builders run only when context.isSafe(). buildReferences expands a node of
 * an existing tree according to its root's kind. mergeReferences turns nodes picked from one tree
 * into a HeapObjectSet. Both node-based entry points pass the root through checkTree, so a missing
 * or closed tree fails before any work.
 */
package com.zendeno.core.aggregation;

import com.zendeno.agent.io.AgentSerializable;
import com.zendeno.core.common.model.aggregation.AggregateDominatorTree;
import com.zendeno.core.common.model.aggregation.AggregateDominators;
import com.zendeno.core.common.model.aggregation.AggregateItem;
import com.zendeno.core.common.model.aggregation.AggregateList;
import com.zendeno.core.common.model.aggregation.AggregateReferences;
import com.zendeno.core.common.model.aggregation.AggregateTree;
import com.zendeno.core.messages.FlagsMessage;
import com.zendeno.core.messages.ModelRequest;
import com.zendeno.core.messages.ReferenceMode;
import com.zendeno.core.messages.ReferenceQueryRequest;
import com.zendeno.core.common.status.ProgressPhase;
import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.analysis.HeapObjectSet;
import com.zendeno.core.dominator2.AggregatedDominatorTreeAnalyzer;
import com.zendeno.core.dominator2.DominatorTreeAnalyzer;
import com.zendeno.core.util.collections.IntFilter;
import com.zendeno.core.util.collections.IntFilterSet;
import com.zendeno.core.util.sequence.IntIterator;
import com.zendeno.core.util.sequence.IntSequence;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ReferenceFactory {

    public static AggregateDominatorTree createDominatorTree(HeapAnalysis context, AgentSerializable request)
        throws IOException
    {
        FlagsMessage flags = (FlagsMessage) request;
        return new AggregatedDominatorTreeAnalyzer(context)
                .computeDominators(flags.getId(), flags.isPrimary());
    }

    public static AggregateDominators createDominatorFromRoot(HeapAnalysis context, AgentSerializable request)
        throws IOException
    {
        FlagsMessage flags = (FlagsMessage) request;
        return new DominatorTreeAnalyzer(context)
                .computeDominators(flags.getId(), flags.isPrimary());
    }

    /**
     * isSecondary selects the transitive builder; otherwise an unsafe context yields an empty
     * result. isPrimary becomes the builder's local flag.
     */
    public static AggregateReferences createTree(HeapAnalysis context, AgentSerializable request) throws IOException {
        FlagsMessage flags = (FlagsMessage) request;
        if (flags.isSecondary())
            return new TransitiveOutgoingBuilder(context).build(flags.getId(), flags.isPrimary());

        else if (context.isSafe())
            return new OutgoingReferenceBuilder(context).build(flags.getId(), flags.isPrimary());
        else
            return new AggregateReferences(Collections.emptyList());
    }

    /**
     * isSecondary selects the class tree; otherwise an unsafe context yields an empty tree.
     * isPrimary becomes the incoming builder's cleanup flag.
     */
    public static AggregateTree createMerged(HeapAnalysis context, AgentSerializable request) throws IOException {
        FlagsMessage req = (FlagsMessage) request;
        if (req.isSecondary())
            return new InstanceAggregator(context).aggregateClassTree(req.getId(), req.isPrimary());

        else if (context.isSafe())
            return new IncomingReferenceBuilder(context).buildIncoming(req.getId(), req.isPrimary());
        else
            return new AggregateTree(Collections.emptyList());
    }

    public static AggregateList buildReferences(HeapAnalysis context, AgentSerializable request) throws IOException {
        HeapNode node = (HeapNode) ((ModelRequest) request).getModel();
        RootNode root = checkTree(node.getRoot());
        // For INCOMING and OUTGOING, isWithIncoming picks the variant; any kind not listed throws.
        switch (root.getKind()) {
            case INCOMING:
                if (root.isWithIncoming())
                    return new InstanceAggregator(context).computeForNode(node);
                else
                    return new IncomingReferenceBuilder(context).computeForNode(node);

            case OUTGOING:
                if (root.isWithIncoming())
                    return new TransitiveOutgoingBuilder(context).buildFor(node);
                else
                    return new OutgoingReferenceBuilder(context).buildFor(node);

            case DOMINATOR:
                return new AggregatedDominatorTreeAnalyzer(context).computeForNode(node);

            case DOMINATOR_FROM_ROOT:
                return new DominatorTreeAnalyzer(context).computeForNode(node);

            default:
                throw new UnsupportedOperationException("unknown type " + root.getKind());
        }
    }

    public static HeapObjectSet mergeReferences(HeapAnalysis context, ReferenceQueryRequest request)
        throws IOException
    {
        // No members gives an empty set before any tree check.
        if (request.getMembers().isEmpty())
            return context.newObjectSet(false);

        List<HeapNode> items = new ArrayList<>(request.getMembers().size());
        RootNode root = null;
        for (AggregateItem item : request.getMembers()) {
            HeapNode node = (HeapNode) item;
            RootNode nodeTree = node.getRoot();

            // All nodes must share one RootNode by identity; the first node's root is the
            // reference.
            if (root == null)
                root = nodeTree;

            else if (root != nodeTree)
                throw new IllegalArgumentException("merged references must be from the same tree");

            items.add(node);
        }

        // Catches a null root taken from the nodes, and a closed tree, before merging.
        checkTree(root);
        return mergeByMode(context, root, items, request.getMode());
    }

    // implementation

    private static HeapObjectSet mergeByMode(HeapAnalysis context, RootNode origin, List<HeapNode> items,
        ReferenceMode mode) throws IOException {
        HeapObjectSet result;

        // The result is the root owner's objects minus every index in any node's incoming set.
        // E.g. owner {1,2,3,4} with incoming sets {2} and {4} gives {1,3}. An empty owner set
        // never enters the loop, so the division by zero is never reached.
        if (mode == ReferenceMode.UNREFERENCED) {

            IntFilter removeSet = new IntFilterSet();
            for (HeapNode node : items)
                removeSet.addAll(node.getIncomingSet());

            result = context.newObjectSet(false);
            long total = 100;
            int totalObjects = origin.getOwner().getObjects().size();
            long count = 0;
            IntIterator iter = origin.getOwner().getObjects().iterator();
            while (iter.hasNext()) {
                context.reportProgress(ProgressPhase.COLLECTING_DATA, ++count * total / totalObjects);
                int index = iter.next();
                if (!removeSet.contains(index))
                    result.addEntry(context.getEntryAt(index), index);
            }

        } else {
            // The chosen sequences are concatenated, so an index present in two of them is passed
            // to addEntry once per sequence.
            result = context.newObjectSet(items.size() > 1);
            List<IntSequence> collections = selectCollections(items, mode);
            int totalObjects = collections.stream().mapToInt(IntSequence::size).sum();
            long total = 100;
            long count = 0;
            for (IntSequence items2 : collections) {
                IntIterator iter = items2.iterator();
                while (iter.hasNext()) {
                    context.reportProgress(ProgressPhase.COLLECTING_DATA, ++count * total / totalObjects);
                    int index = iter.next();
                    result.addEntry(context.getEntryAt(index), index);
                }
            }
        }

        return result;
    }

    private static List<IntSequence> selectCollections(List<HeapNode> items, ReferenceMode mode) {
        List<IntSequence> collections = new ArrayList<>();
        for (HeapNode n : items) {
            IntSequence set;
            // HOLDERS takes outgoing sets and every other mode incoming sets; nodes whose chosen
            // set is null contribute nothing.
            if (mode == ReferenceMode.HOLDERS)
                set = n.getOutgoingSet();
            else
                set = n.getIncomingSet();

            if (set != null)
                collections.add(set);
        }

        return collections;
    }

    /**
     * A null root raises IllegalArgumentException and a closed one IllegalStateException.
     */
    private static RootNode checkTree(RootNode root) {
        if (root == null)
            throw new IllegalArgumentException("no merged reference root found");
        if (root.isClosed())
            throw new IllegalStateException("merged tree is already closed");

        return root;
    }
}
