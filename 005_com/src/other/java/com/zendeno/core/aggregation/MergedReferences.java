/*
 * Dispatches reference-tree requests to the matching builder and turns selected tree nodes back
 * into object result sets. The tree entry points cast their params to TreeRequest and choose an
 * aggregated or plain builder by the request's aggregated flag; a plain build asked for before the
 * session is ready answers with an empty list. referencesFor expands one existing node according
 * to the direction of its tree, and mergeReferences collects the ids behind several nodes of one
 * tree into a new ObjectPage. Both refuse nodes whose tree is missing or closed.
 */
package com.zendeno.core.aggregation;

import com.zendeno.agent.io.ObjectReadable;
import com.zendeno.core.events.ProgressState;
import com.zendeno.core.api.request.params.MergedReferenceRequest;
import com.zendeno.core.request.params.ReferenceFilter;
import com.zendeno.core.api.request.params.ReferenceSelection;
import com.zendeno.core.api.request.params.TreeRequest;
import com.zendeno.core.api.response.failure.AggregateResult;
import com.zendeno.core.response.failure.FailureItem;
import com.zendeno.core.response.failure.NodeCollection;
import com.zendeno.core.response.failure.NodeList2;
import com.zendeno.core.api.response.failure.NodeListResult;
import com.zendeno.core.api.response.failure.ObjectSetResult;
import com.zendeno.core.engine.HeapAnalysis;
import com.zendeno.core.engine.ObjectPage;
import com.zendeno.core.index.HeapEntry;
import com.zendeno.core.references.merged.dominator.DominatorTreeAggregator;
import com.zendeno.core.references.merged.dominator.ObjectSetAggregator;
import com.zendeno.core.util.collections.IntHashSet;
import com.zendeno.core.util.collections.IntSet;
import com.zendeno.core.util.ids.IdSet;
import com.zendeno.core.util.collections2.IntIterator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MergedReferences {

    public static AggregateResult dominators(HeapAnalysis request, ObjectReadable params) throws IOException {
        TreeRequest p = (TreeRequest) params;
        DominatorTreeAggregator aggregator = new DominatorTreeAggregator(request);
        return aggregator.aggregateObjects(p.getPageId(), p.isResolveCollections());
    }

    public static ObjectSetResult dominatorsFromRoot(HeapAnalysis request, ObjectReadable params) throws IOException {
        TreeRequest p = (TreeRequest) params;
        ObjectSetAggregator aggregator = new ObjectSetAggregator(request);
        return aggregator.aggregateSet(p.getPageId(), p.isResolveCollections());
    }

    public static NodeListResult outgoingReferences(HeapAnalysis request, ObjectReadable params) throws IOException {
        TreeRequest p = (TreeRequest) params;
        // Aggregated trees are built even when the session is not ready; only the plain
        // OutgoingTraversal waits for isReady.
        if (p.isAggregated()) {
            return new AggregatedOutgoingTraversal(request).buildTree(p.getPageId(), p.isResolveCollections());
        } else {
            if (request.isReady()) {
                return new OutgoingTraversal(request).buildTree(p.getPageId(), p.isResolveCollections());
            } else {
                return new NodeListResult(Collections.emptyList());
            }
        }
    }

    public static NodeCollection incomingReferences(HeapAnalysis request, ObjectReadable params) throws IOException {
        TreeRequest p = (TreeRequest) params;
        if (p.isAggregated()) {
            return new IncomingAggregator(request).aggregateIncoming(p.getPageId(), p.isResolveCollections());
        } else {
            if (request.isReady()) {
                return new InstanceOfAggregator(request).aggregateInstanceOf(p.getPageId(), p.isResolveCollections());
            } else {
                return new NodeCollection(Collections.emptyList());
            }
        }
    }

    public static NodeList2 referencesFor(HeapAnalysis request, ObjectReadable params) throws IOException {
        MergedReferenceRequest mergedReferenceRequest = (MergedReferenceRequest) params;
        // The request carries a node from an earlier response; its root tree decides which builder
        // expands it, and nodes of a closed tree are refused before any work.
        MergedReference reference = (MergedReference) mergedReferenceRequest.getReference();
        ReferenceTree tree = checkRoot(reference.getTree());
        switch (tree.getDirection()) {
            case DOMINATOR:
                return new DominatorTreeAggregator(request).findUnitNode(reference);
            case DOMINATOR_FROM_ROOT:
                return new ObjectSetAggregator(request).findUnitNode(reference);
            // Outgoing nodes are expanded lazily through viewReferences, which reuses children
            // already built.
            case OUTGOING:
                if (tree.isAggregated()) {
                    return new AggregatedOutgoingTraversal(request).viewReferences(reference);
                } else {
                    return new OutgoingTraversal(request).viewReferences(reference);
                }
            case INCOMING:
                if (tree.isAggregated()) {
                    return new IncomingAggregator(request).findUnitNode(reference);
                } else {
                    return new InstanceOfAggregator(request).findUnitNode(reference);
                }
            default:
                throw new UnsupportedOperationException("unknown type " + tree.getDirection());
        }
    }

    public static ObjectPage mergeReferences(HeapAnalysis request, ReferenceSelection mergedReferenceParams) throws IOException {
        // An empty selection yields an empty result set without touching any tree.
        if (mergedReferenceParams.getReferences().isEmpty())
            return request.createResultSet(false);
        List<MergedReference> mergedRefs = new ArrayList<>(mergedReferenceParams.getReferences().size());
        ReferenceTree root = null;
        // Every node must share the same root tree instance, compared by identity; the first node
        // fixes it and a node from any other tree aborts the whole merge.
        for (FailureItem failureItem : mergedReferenceParams.getReferences()) {
            MergedReference mergedReference = (MergedReference) failureItem;
            ReferenceTree nodeRoot = mergedReference.getTree();
            if (root == null) {
                root = nodeRoot;
            } else if (root != nodeRoot) {
                throw new IllegalArgumentException("merged references must be from the same tree");
            }
            mergedRefs.add(mergedReference);
        }
        checkRoot(root);
        return collectMerged(request, root, mergedRefs, mergedReferenceParams.getFilter());
    }

    private static ObjectPage collectMerged(HeapAnalysis request, ReferenceTree root, List<MergedReference> merged, ReferenceFilter referenceFilter) throws IOException {
        ObjectPage resultSet;
        // UNREFERENCED inverts the selection: it gathers the reference paths of all chosen nodes,
        // then keeps every id of the tree's starting page that none of them contains. For starting
        // ids {1, 2, 3, 4} and references {2, 4} the result holds 1 and 3.
        if (referenceFilter == ReferenceFilter.UNREFERENCED) {
            IntSet references = new IntHashSet();
            for (MergedReference mergedRef : merged) {
                references.addAll(mergedRef.getReferencePaths());
            }
            resultSet = request.createResultSet(false);
            long work = 0;
            int totalWork = root.getPage().getPages().size();
            IntIterator instructions = root.getPage().getPages().iterator();
            while (instructions.hasNext()) {
                work++;
                // Progress counts starting ids; the division is only reached inside the loop, so
                // an empty page never divides by zero.
                request.setProgress(ProgressState.COLLECTING_DATA, work * 100 / totalWork);
                int instruction = instructions.next();
                if (!references.contains(instruction)) {
                    HeapEntry item = request.readHeapItem(instruction);
                    resultSet.addPageFrom(item, instruction);
                }
            }
        } else {
            // Other filters copy the chosen nodes' holder or reference ids directly; an id held by
            // two sets is passed to addPageFrom once for each set.
            List<IdSet> idSets = selectSets(merged, referenceFilter);
            resultSet = request.createResultSet(merged.size() > 1);
            // Progress runs over the summed set sizes: sets of 3 and 1 give 4 steps reported as
            // 25, 50, 75, 100.
            int nInstances = idSets.stream().mapToInt(IdSet::size).sum();
            long work = 0;
            for (IdSet instanceSet : idSets) {
                IntIterator idIterator = instanceSet.iterator();
                while (idIterator.hasNext()) {
                    work++;
                    request.setProgress(ProgressState.COLLECTING_DATA, work * 100 / nInstances);
                    int nextIndex = idIterator.next();
                    HeapEntry item = request.readHeapItem(nextIndex);
                    resultSet.addPageFrom(item, nextIndex);
                }
            }
        }
        return resultSet;
    }

    private static List<IdSet> selectSets(List<MergedReference> merged, ReferenceFilter referenceFilter) {
        List<IdSet> idSets = new ArrayList<>();
        for (MergedReference mergedReference : merged) {
            IdSet instanceIds;
            // HOLDERS picks holder paths; every other filter that reaches here picks reference
            // paths, and nodes lacking the chosen set are skipped.
            if (referenceFilter == ReferenceFilter.HOLDERS) {
                instanceIds = mergedReference.getHolderPaths();
            } else {
                instanceIds = mergedReference.getReferencePaths();
            }
            if (instanceIds != null) {
                idSets.add(instanceIds);
            }
        }
        return idSets;
    }

    /**
     * Rejects a missing tree with IllegalArgumentException and a closed one with
     * IllegalStateException; otherwise returns it so callers can chain the check.
     */
    private static ReferenceTree checkRoot(ReferenceTree root) {
        if (root == null)
            throw new IllegalArgumentException("no merged reference root found");
        if (root.isClosed()) {
            throw new IllegalStateException("merged tree is already closed");
        }
        return root;
    }

}
