/*
 * Builds a transitive outgoing aggregation. From each object in the set, referenced classes are
 * grouped under AGGREGATED_CLASS by class id, and referenced instances under AGGREGATED_INSTANCE
 * by address or class id. When a referenced instance's key equals targetId, it goes into one
 * recursive node instead. It is pushed on a stack and walked in turn whenever that node's
 * isBuffered returns true, and the stack is drained before the next starting object. Each walked
 * object is tagged through setTag, which resets the per-object dedup buffer.
 */
package com.zendeno.core.aggregation;

import com.zendeno.core.model.HeapObjectType;
import com.zendeno.core.calltree.ClassData;
import com.zendeno.core.calltree.ReferenceType;
import com.zendeno.core.common.model.aggregation.AggregateKey;
import com.zendeno.core.common.status.ProgressPhase;
import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.heap.collections.ObjectGraphWalker;
import com.zendeno.core.dump.outgoing.RecordEntry;
import com.zendeno.core.dump.outgoing.RecordVisitor;
import com.zendeno.core.array.memory.IntList;
import com.zendeno.core.util.collections.IntFilter;
import com.zendeno.core.util.collections.SpillingIntSet;
import com.zendeno.core.util.sequence.IntIterator;
import com.zendeno.core.util.sequence.IntSequence;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Builds outgoing references in an order that avoids infinite recursion.
 */
class TransitiveOutgoingBuilder extends ReferenceBuilder {

    /**
     * Boolean.parseBoolean is true only for "true" in any case; any other value leaves targetId at
     * 0 instead of the root's size.
     */
    private static final boolean transitiveEnabled = Boolean.parseBoolean(
        System.getProperty("zendeno.mergedTransitiveOutgoing", "true"));

    /**
     * Passed to getOrCreateNode for every node this builder creates, setting up incoming and
     * outgoing storage.
     */
    private static final Consumer<HeapNode> resetNode = n -> {
        n.initIncoming();
        n.initOutgoing();
    };

    public TransitiveOutgoingBuilder(HeapAnalysis context) {
        super(context);
    }

    @Override
    protected void fill(IntSequence instances, HeapNode root) throws IOException {
        long checkAddress = 0;
        // targetId is taken from root.getSize() only for AGGREGATED_INSTANCE roots.
        if (transitiveEnabled && root.getType() == ReferenceType.AGGREGATED_INSTANCE)
            checkAddress = root.getSize();

        int total = instances.size();
        long count = 0;
        // The stack and the visited set are closed when fill ends, after the children have been
        // attached.
        try (IntList stack = new IntList();
             SpillingIntSet visited = new SpillingIntSet(context.getNextId())) {
            TransitiveVisitor visitor = new TransitiveVisitor(context, stack, visited, root, checkAddress,
                root.getRoot().isWithOutgoing());
            try {
                IntIterator iter = instances.iterator();
                while (iter.hasNext()) {
                    context.reportProgress(ProgressPhase.COLLECTING_DATA, ++count * 100 / total);
                    int index = iter.next();

                    visitor.setTag(index);
                    context.visitObject(index, visitor);
                    // Drains the recursive indexes found from this starting object; each popped
                    // index gets its own tag so the seen buffer restarts per object.
                    while (!stack.isEmpty()) {
                        int currentIndex = stack.pop();
                        visitor.setTag(currentIndex);
                        context.visitObject(currentIndex, visitor);
                    }
                }

                List<HeapNode> nodes = new ArrayList<>(visitor.results.values());
                HeapNode recursiveRoot = visitor.recursiveNode;

                // The root is marked whenever any recursive reference was found, whether or not
                // the recursive node is interposed.
                if (recursiveRoot != null)
                    root.setMarked(true);
                // Interposition depends on comparing the recursive node's buffer size with
                // root.getParent(). When they are equal, the collected nodes hang from the root
                // directly.
                if (recursiveRoot != null && recursiveRoot.getBufferSize() != root.getParent()) {
                    // insert the recursive node between the root and the collected nodes
                    recursiveRoot.flushToIncoming();
                    root.setChildren(Collections.singletonList(recursiveRoot));
                    recursiveRoot.setChildren(nodes);
                } else
                    root.setChildren(nodes);

            } finally {
                // Only the recursive node's buffer is cleared here.
                if (visitor.recursiveNode != null)
                    visitor.recursiveNode.clearBuffer();
            }
        }
    }

    @Override
    protected boolean isTransitive() {
        return true;
    }

    // implementation

    private static class TransitiveVisitor extends RecordVisitor {

        private final ObjectGraphWalker sink;
        private final HeapNode origin;
        private final long targetId;
        private final HeapAnalysis heap;
        private final IntList pending;
        private final NodeHeader writer = new NodeHeader();
        /**
         * Records indexes already chosen as a representative across the whole fill, so the first
         * node to reach an object keeps it.
         */
        private final IntFilter visited;
        /**
         * Nodes already credited for the current tag.
         */
        private final NodeBuffer seen = new NodeBuffer();
        private final boolean useLabel;
        final Map<AggregateKey,HeapNode> results = new HashMap<>();
        private int currentTag;
        HeapNode recursiveNode = null;

        public TransitiveVisitor(HeapAnalysis context, IntList pending, IntFilter visited, HeapNode root,
            long targetId, boolean useLabel) {
            heap = context;
            sink = new ObjectGraphWalker(context);
            this.pending = pending;
            this.visited = visited;
            origin = root;
            this.targetId = targetId;
            this.useLabel = useLabel;
        }

        /**
         * Class records are expanded through the ObjectGraphWalker and return false. Every other
         * kind returns true so its references reach visitRef.
         */
        @Override
        public boolean visitEntry(RecordEntry object) throws IOException {
            if (object.getKind() == HeapObjectType.CLASS) {
                if (object.getObject() != null)
                    sink.visitClassReferences(object.getObject(), this);
                return false;
            }
            return true;
        }

        @Override
        public boolean visitRef(int refIndex, int fieldIndex, boolean primitive) throws IOException {
            // Self references and index -1 are skipped.
            if (refIndex == -1 || refIndex == currentTag)
                return true;

            // The referenced object's own entry chooses the key; an entry without ClassData is not
            // grouped.
            RecordEntry entry = heap.getEntryAt(refIndex);
            ClassData ci = entry.getObject();
            if (ci != null) {
                if (entry.getKind() == HeapObjectType.CLASS)
                    addNode(ci.getClassId(), ReferenceType.AGGREGATED_CLASS, refIndex);
                else {
                    long key = useLabel ? ci.getAddress() : ci.getClassId();
                    if (key == targetId) {
                        // recursive reference found
                        if (recursiveNode == null) {
                            // Created on the first recursive hit, starting from the root's
                            // incoming set and sharing its outgoing set.
                            recursiveNode = new HeapNode(origin,
                                ReferenceType.AGGREGATED_CLASS_RECURSIVE, key, 0, 0);
                            recursiveNode.initBufferWith(origin.getIncomingSet());
                            recursiveNode.shareOutgoing(origin);
                        }

                        if (recursiveNode.isBuffered(refIndex))
                            pending.push(refIndex);
                    } else
                        addNode(key, ReferenceType.AGGREGATED_INSTANCE, refIndex);
                }
            }
            return true;
        }

        private void addNode(long id, ReferenceType type, int refIndex) {
            HeapNode child = getNode(type, id);
            if (seen.tryAdd(child))
                child.addObject(currentTag); // keep track how many instances of this ref we have seen, prevents
                                             // counting duplicates
            if (visited.add(refIndex))
                child.setRepresentative(refIndex);
        }

        private HeapNode getNode(ReferenceType type, long id) {
            writer.assign(type, id, 0, 0);
            return AggregationUtil.getOrCreateNode(results, origin, writer, resetNode);
        }

        /**
         * Must be called before visiting each object, both starting ones and popped ones.
         */
        public void setTag(int index) {
            seen.reset();
            currentTag = index;
        }
    }
}
