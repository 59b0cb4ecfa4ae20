/*
 * Shared base for reference aggregators. Its helpers decide which referenced records become
 * children of a node. visitReference diverts records carrying a class tag or a drop tag. nodeFor
 * finds or creates a child in a shared key map and records a representative through the
 * NodeBuffer. aggregateFieldRefs turns the profiler's extra items into field-type children. The
 * same reusable NodeHeader is reassigned for each key.
 */
package com.zendeno.core.aggregation;

import com.zendeno.core.analysis.FieldEntry;
import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.model.HeapObjectType;
import com.zendeno.core.dump.outgoing.RecordEntry;
import com.zendeno.core.model.snapshot.aggregate.AggregateKey;
import com.zendeno.core.util.sequence.IntSequence;
import com.zendeno.core.util.sequence.sets.IntSet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

abstract class ReferenceAggregator<T extends IntSequence> extends AggregatorBase<T> {

    protected ReferenceAggregator(HeapAnalysis profiler) {
        super(profiler);
    }

    @Override
    protected boolean isCollapsible() {
        // When true, mergeInto lets a single child share its parent's incoming set without walking
        // up the tree.
        return profiler.isUseStatic();
    }

    /**
     * Creates one child per field type for the extra items whose reference index is in buffer.
     * Only newly created children are finished here: they are given empty child lists, flushed to
     * outgoing and, in outgoing mode, have that set reused as incoming.
     */
    protected void aggregateFieldRefs(
            IntSet buffer, HeapNode parent, boolean forOutgoing, Map<AggregateKey, HeapNode> nodeMap, NodeHeader nodeKey)
            throws IOException {
        if (buffer.isEmpty()) {
            return;
        }

        List<HeapNode> children = new ArrayList<>();
        // The init callback runs only for nodes that are new to nodeMap, so only those nodes are
        // collected into children.
        Consumer<HeapNode> childInit = heapNode -> {
            nodeReset.accept(heapNode);
            children.add(heapNode);
        };

        try {
            for (FieldEntry field : profiler.getExtraItems()) {
                int index = (int) field.getReferenceId();
                if (!buffer.contains(index)) {
                    continue;
                }
                nodeKey.assign(field.getType(), 0, 0, 0);
                HeapNode node = AggregationUtil.getOrCreateNode(nodeMap, parent, nodeKey, childInit);
                node.isBuffered(index);
            }

            children.forEach(node -> {
                node.setChildren(Collections.emptyList());
                node.flushToOutgoing();
                if (forOutgoing) {
                    node.useOutgoingAsIncoming();
                }
            });
        } finally {
            // Buffers of the new nodes are cleared even when a lookup or flush throws.
            children.forEach(HeapNode::clearBuffer);
        }
    }

    /**
     * Returns false when the attributed index carries a class tag or a drop tag, and the caller
     * then skips it. A class-tagged class record with a tracker adds that tracker under an
     * instance-keyed child. A drop tag removes the reference index from refSet.
     */
    protected boolean visitReference(
            int referenceIndex, int attributedIndex, HeapNode parent,
            NodeBuffer buffer, IntSet refSet, Map<AggregateKey, HeapNode> currentNodes,
            NodeHeader nodeKey) throws IOException {
        boolean result = true;
        if (HeapAnalysis.hasClassTag(attributedIndex)) {
            result = false;

            RecordEntry classEntry = profiler.getEntryAt(referenceIndex);
            if (classEntry.getKind() == HeapObjectType.CLASS && classEntry.getObject() != null && classEntry.getObject().getTracker() != null) {
                writeInstanceKey(nodeKey, classEntry.getObject().getClassId());
                HeapNode node = nodeFor(currentNodes, parent, nodeKey, buffer, referenceIndex);
                node.isBuffered(classEntry.getObject().getTracker());
            }
        }

        if (HeapAnalysis.hasDropTag(attributedIndex)) {
            result = false;

            refSet.remove(referenceIndex);
        }

        return result;
    }

    /**
     * The representative is set only when the buffer accepts the node, which happens once per
     * reset of the buffer.
     */
    protected HeapNode nodeFor(Map<AggregateKey, HeapNode> nodeMap, HeapNode parent,
                                AggregateKey nodeKey, NodeBuffer buffer, int index) {
        HeapNode heapNode = AggregationUtil.getOrCreateNode(nodeMap, parent, nodeKey, nodeReset);
        if (buffer != null) {
            if (buffer.tryAdd(heapNode)) {
                heapNode.setRepresentative(index);
            }
        }
        return heapNode;
    }

    protected abstract void writeInstanceKey(NodeHeader nodeKey, long classId);
}
