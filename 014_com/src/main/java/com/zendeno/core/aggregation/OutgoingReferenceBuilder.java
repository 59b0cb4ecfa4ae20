/*
 * Builds the non-transitive outgoing-reference aggregation. Every object in a set is visited once,
 * and each reference it holds is buffered in a HeapNode keyed by the field, array contents, class
 * reference or collection pair holding it. The visited object itself is credited once per node.
 * ReferenceBuilder.build and buildFor drive fill, and OutgoingVisitor keeps per-object state, so
 * setDepth must run before each visitObject. After the walk, only nodes that buffered something
 * become children, each with flushToIncoming applied.
 */
package com.zendeno.core.aggregation;

import com.zendeno.core.calltree.ClassData;
import com.zendeno.core.calltree.ClassRecord;
import com.zendeno.core.calltree.FieldDescriptor;
import com.zendeno.core.calltree.ReferenceType;
import com.zendeno.core.common.model.aggregation.AggregateKey;
import com.zendeno.core.common.status.ProgressPhase;
import com.zendeno.core.heap.ReferenceSource;
import com.zendeno.core.heap.collections.CollectionTraverser;
import com.zendeno.core.dump.outgoing.RecordEntry;
import com.zendeno.core.dump.outgoing.RecordVisitor;
import com.zendeno.core.util.sequence.IntIterator;
import com.zendeno.core.util.sequence.IntSequence;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

public class OutgoingReferenceBuilder extends ReferenceBuilder {

    /**
     * Passed to every getOrCreateNode call here; it initializes the node's buffer and outgoing
     * storage.
     */
    private static final Consumer<HeapNode> finalizeNode = n -> {
        n.initBuffer(); n.initOutgoing();
    };

    public OutgoingReferenceBuilder(HeapAnalysis context) {
        super(context);
    }

    @Override
    protected void fill(IntSequence instances, HeapNode root) throws IOException {
        // With an empty set the loop never runs, so the zero total is never divided by.
        int total = instances.size();
        long count = 0;
        OutgoingVisitor visitor = new OutgoingVisitor(root);
        try {
            IntIterator iter = instances.iterator();
            while (iter.hasNext()) {
                context.reportProgress(ProgressPhase.COLLECTING_DATA, ++count * 100 / total);

                int index = iter.next();
                visitor.setDepth(index);
                context.visitObject(index, visitor);
            }

            // Nodes that buffered nothing are dropped, e.g. a node created in matchesPair whose
            // pair never produced an index.
            List<HeapNode> nodes = visitor.results.values().stream().filter(n -> n.getBufferSize() > 0)
                    .collect(Collectors.toList());
            nodes.forEach(HeapNode::flushToIncoming);
            root.setChildren(nodes);
        } finally {
            // Buffers of every node, including dropped ones, are cleared even when the walk fails.
            visitor.results.values().forEach(HeapNode::clearBuffer);
        }
    }

    @Override
    protected boolean isTransitive() {
        // Stored in the RootNode by ReferenceBuilder.build.
        return false;
    }

    // implementation

    private class OutgoingVisitor extends RecordVisitor
        implements CollectionTraverser.PairFilterVisitor, AggregationUtil.NodeVisitor {

        /**
         * Scratch key reused for every lookup; getOrCreateNode receives it right after each
         * assign.
         */
        private final NodeHeader writer = new NodeHeader();
        private final HeapNode origin;
        private final boolean reversed;
        private final CollectionTraverser traverser = context.getTraverser();

        final Map<AggregateKey,HeapNode> results = new HashMap<>();

        /**
         * Node for a whole-record key (object array contents, or an instance without class data);
         * null means references are keyed per field.
         */
        private HeapNode current;
        /**
         * Makes current credit the visited object once, however many references the record holds.
         */
        private boolean seenCurrent;
        /**
         * Keys already credited with the object during one class record, so a key reported several
         * times counts it once.
         */
        private Set<AggregateKey> seenRefs;
        private long objectId;
        /**
         * Index of the object being visited; this is what addObject records.
         */
        private int depth;
        /**
         * Container kind used only in reversed mode; end() hands the object to the traverser when
         * it is not NONE.
         */
        private ClassData.ContainerKind collectMode;
        private ArrayList<FieldDescriptor> fields;

        /**
         * Pair state set by matchesPair and read by visit; primary indexes go to fromNode, the
         * rest to toNode, each crediting the object once per pair.
         */
        private HeapNode fromNode;
        private HeapNode toNode;
        private boolean fromSeen;
        private boolean toSeen;

        public OutgoingVisitor(HeapNode root) {
            this.origin = root;
            this.reversed = root.getRoot().isWithOutgoing();
        }

        /**
         * Per-record state is cleared first so a previous record's node, fields or container mode
         * cannot carry over. objectId changes only when the entry has ClassData. Instances and
         * arrays return true so their references reach visitRef; class records are handled through
         * walkClassRefs and visitKey.
         */
        @Override
        public boolean visitEntry(RecordEntry entry) throws IOException {
            ClassData ci = entry.getObject();
            if (ci != null)
                objectId = ci.getClassId();

            current = null;
            collectMode = ClassData.ContainerKind.NONE;
            fields = null;
            switch (entry.getKind()) {
                case INSTANCE: {
                    if (ci != null) {
                        fields = ci.getAllFields();
                        if (reversed)
                            collectMode = ci.getCollectionInfo();
                    } else {
                        writer.assign(ReferenceType.INSTANCE_FIELD, objectId, 0, 0);
                        current = AggregationUtil.getOrCreateNode(results, origin, writer, finalizeNode);
                    }
                }
                return true;

                case OBJECT_ARRAY: {
                    writer.assign(ReferenceType.OBJECT_ARRAY_CONTENT, objectId, 0, 0);
                    current = AggregationUtil.getOrCreateNode(results, origin, writer, finalizeNode);
                }
                return true;

                case CLASS: {
                    ClassRecord rec = (ClassRecord) context.getClassMap().get(ci);
                    if (rec != null) {
                        seenRefs = new HashSet<>();
                        AggregationUtil.walkClassRefs(context, writer, rec, this);
                    }
                }
                return false;
            }

            return false;
        }

        @Override
        public boolean visitRef(int refIndex, int fieldIndex, boolean primitive) throws IOException {
            // Index -1 is ignored here, in visitKey and in visit.
            if (refIndex == -1)
                return true;

            if (current == null) {
                // ordinary reference
                AggregationUtil.writeFieldRef(writer, objectId, fields, fieldIndex);
                // Looked up per reference, so fields sharing a key land in one node.
                HeapNode child = AggregationUtil.getOrCreateNode(results, origin, writer, finalizeNode);
                child.isBuffered(refIndex);
                child.addObject(depth);

            } else {
                // Every referenced index is buffered, but the object itself is added only on the
                // first one.
                current.isBuffered(refIndex);
                if (!seenCurrent) {
                    seenCurrent = true;
                    current.addObject(depth);
                }
            }

            return true;
        }

        @Override
        public void end() throws IOException {
            // Runs after the record's references; the traverser reports collection entries as key
            // pairs through matchesPair and visit.
            if (collectMode != ClassData.ContainerKind.NONE)
                traverser.visitContainer(depth, collectMode, this);
        }

        @Override
        public void visitKey(AggregateKey key, ReferenceSource source, int refIndex) throws IOException {
            if (refIndex != -1) {
                HeapNode child = AggregationUtil.getOrCreateNode(results, origin, key, finalizeNode);
                child.isBuffered(refIndex);
                if (!seenRefs.contains(key)) {
                    // A NodeHeader copy is stored, so later changes to the passed key object do
                    // not affect the set.
                    seenRefs.add(new NodeHeader(key));
                    child.addObject(depth);
                }
            }
        }

        public void setDepth(int index) {
            // A new object starts uncredited for the whole-record node.
            seenCurrent = false;
            depth = index;
        }

        /**
         * Accepts every pair. Both nodes are created here even if the pair yields nothing, and
         * fill later drops the empty ones.
         */
        @Override
        public boolean matchesPair(AggregateKey keyFrom, AggregateKey keyTo) {
            fromNode = keyFrom == null ? null : AggregationUtil.getOrCreateNode(results, origin, keyFrom, finalizeNode);
            toNode = AggregationUtil.getOrCreateNode(results, origin, keyTo, finalizeNode);
            fromSeen = false;
            toSeen = false;
            return true;
        }

        @Override
        public void visit(int refIndex, boolean primary) throws IOException {
            if (refIndex != -1) {
                HeapNode nodeToFill;
                if (primary) {
                    nodeToFill = fromNode;
                    if (!fromSeen) { fromSeen = true; nodeToFill.addObject(depth); }
                } else {
                    nodeToFill = toNode;
                    if (!toSeen) { toSeen = true; nodeToFill.addObject(depth); }
                }

                // The index is buffered on every call, while addObject runs only on the first
                // index for each side.
                nodeToFill.isBuffered(refIndex);
            }
        }
    }
}
