/*
 * Base for aggregators that narrow a child node's incoming set by walking back toward the terminal
 * node. mergeInto first tries two shortcuts that share an existing incoming set. Otherwise, for
 * each child, it repeatedly calls the subclass's aggregateInto with a fresh collector from
 * createCollector, one tree level at a time. The surviving values become the child's incoming set
 * and representatives. countDepth and closeChildren split the progress percentage between levels.
 */
package com.zendeno.core.aggregation;

import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.model.progress.ProgressPhase;
import com.zendeno.core.calltree.ReferenceType;
import com.zendeno.core.util.sequence.IntIterator;
import com.zendeno.core.util.sequence.IntSequence;
import com.zendeno.core.util.collections.BlockPool;
import com.zendeno.core.util.collections.IntCollector;

import java.io.IOException;
import java.util.List;
import java.util.function.Consumer;

public abstract class AggregatorBase<T extends IntSequence> {

    protected final HeapAnalysis profiler;

    public AggregatorBase(HeapAnalysis profiler) {
        this.profiler = profiler;
    }

    protected abstract T createCollector();

    protected abstract void aggregateInto(IntSequence indexes, HeapNode rootNode, HeapNode node, T out) throws IOException;

    protected abstract boolean isCollapsible();

    /**
     * Computes incoming sets for freshly built children of parent, reporting progress in the part
     * of the range above the share given by closeChildren.
     */
    protected void mergeInto(List<HeapNode> indexes, HeapNode parent) throws IOException {
        // The shortcut applies when parent has exactly one incoming value, or when collapsing is
        // allowed and there is a single child.
        if (parent.getIncomingSet().size() == 1 || isCollapsible() && indexes.size() == 1) {
            indexes.forEach(index -> index.shareIncoming(parent));
            return;
        }

        HeapNode alternateParent = findSingleReferenceAncestor(parent);
        if (alternateParent != null) {
            indexes.forEach(index -> index.shareIncoming(alternateParent));
            return;
        }

        // Example: depth 3 gives base 25 and remaining 75. With 2 children the size is 6, so after
        // 3 steps the report is 25+3*75/6 = 62. A zero size is raised to 1 so that the report
        // never divides by zero.
        int base = closeChildren(parent);
        int remaining = 100 - base;
        int size = countDepth(parent) * indexes.size();
        if (size == 0) {
            size = 1;
        }

        long counter = 0;

        // seen starts with the parent's incoming values, so those values are never chosen as
        // representatives, and each new value becomes a representative only for the first child
        // that reaches it.
        try (IntCollector seen = new IntCollector(parent.getIncomingSet().size())) {
            seen.addAll(parent.getIncomingSet());

            for (HeapNode index : indexes) {
                IntSequence in = index.getOutgoingSet();
                IntSequence out = null;
                try {
                    HeapNode current = index;
                    // Children of a root type start the walk from their parent.
                    if (current.getType().isRootType()) {
                        current = current.getParent();
                    }
                    // Walk up to the terminal node, narrowing the set one level at a time
                    while (!current.isTerminal()) {
                        HeapNode alternate = current.getParent();
                        if (alternate.getType() == ReferenceType.AGGREGATED_CLASS_RECURSIVE) {
                            alternate = alternate.getParent();
                        }

                        profiler.reportProgress(ProgressPhase.COLLECTING_DATA, base + ++counter * remaining / size);

                        out = createCollector();
                        aggregateInto(in, current, alternate, (T) out);

                        // The previous level's set is released now, unless it is the node's own
                        // outgoing set, which the node still owns.
                        releaseCollector(index, in);

                        in = out;
                        current = alternate;
                    }
                    index.initIncoming();
                    for (IntIterator it = in.iterator(); it.hasNext(); ) {
                        int val = it.next();
                        if (seen.add(val)) {
                            index.setRepresentative(val);
                        }
                    }
                } finally {
                    // The last collector is released even on failure, and in is released
                    // separately only when it is a different set.
                    BlockPool.release(out);
                    if (in != out) {
                        releaseCollector(index, in);
                    }
                }
            }
        }
    }

    private static void releaseCollector(HeapNode index, IntSequence in) {
        if (in != index.getOutgoingSet()) {
            BlockPool.release(in);
        }
    }

    /**
     * Searches from parent itself upward, stopping before the terminal node, for the first node
     * with a reference count of 1.
     */
    private static HeapNode findSingleReferenceAncestor(HeapNode parent) {
        while (!parent.isTerminal()) {
            if (parent.getRefCount() == 1) {
                return parent;
            }
            parent = parent.getParent();
        }

        return null;
    }

    /**
     * 100/(depth+1): for example, depth 0 gives 100 and depth 3 gives 25.
     */
    protected static int closeChildren(HeapNode heapNode) {
        int percent = 100 / (countDepth(heapNode) + 1);
        return percent;
    }

    /**
     * Returns 0 when a shortcut in mergeInto would apply. Otherwise it counts the node and each
     * ancestor up to the terminal, skipping recursive nodes, so a node directly under the terminal
     * counts 2.
     */
    private static int countDepth(HeapNode node) {
        if (node.isTerminal() || node.getIncomingSet().size() == 1 || findSingleReferenceAncestor(node) != null) {
            return 0;
        }

        int result = 1;
        while (!node.isTerminal()) {
            node = node.getParent();
            if (node.getType() == ReferenceType.AGGREGATED_CLASS_RECURSIVE) {
                node = node.getParent();
            }
            result++;
        }

        return result;
    }

    /**
     * Applied to new nodes so that they start with empty incoming and buffer state before any
     * index is added.
     */
    protected static final Consumer<HeapNode> nodeReset = node -> {
        node.initIncoming();
        node.initBuffer();
    };
}
