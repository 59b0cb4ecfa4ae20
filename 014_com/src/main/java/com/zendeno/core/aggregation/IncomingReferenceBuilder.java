/*
 * Builds the incoming-reference aggregation for an object set. For each object, every item that
 * context.getItemAt yields is checked with visitReference, and accepted referrers have their
 * records visited. Only references pointing back at that object are filed into HeapNode children
 * keyed by AggregateKey. buildIncoming fills the first level under a new RootNode, while
 * computeForNode fills a node's children once, on first request, from its outgoing set.
 * IncomingVisitor carries per-walk state (target index, scratch header, node map), so setDepth
 * must run before each object's referrers are visited.
 */
package com.zendeno.core.aggregation;

import com.zendeno.core.calltree.ClassData;
import com.zendeno.core.calltree.ClassRecord;
import com.zendeno.core.calltree.FieldDescriptor;
import com.zendeno.core.calltree.NamedReference;
import com.zendeno.core.calltree.ObjectReference;
import com.zendeno.core.calltree.ReferenceType;
import com.zendeno.core.common.model.aggregation.AggregateKey;
import com.zendeno.core.common.model.aggregation.AggregateList;
import com.zendeno.core.common.model.aggregation.AggregateTree;
import com.zendeno.core.common.status.ProgressPhase;
import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.analysis.HeapObjectSet;
import com.zendeno.core.heap.ReferenceSource;
import com.zendeno.core.heap.collections.CollectionTraverser;
import com.zendeno.core.dump.outgoing.RecordEntry;
import com.zendeno.core.dump.outgoing.RecordVisitor;
import com.zendeno.core.util.collections.IntFilter;
import com.zendeno.core.util.collections.SpillingIntSet;
import com.zendeno.core.util.collections.file.IntBlockFile;
import com.zendeno.core.util.sequence.IntIterator;
import com.zendeno.core.util.sequence.IntSequence;
import com.zendeno.core.util.sequence.bits.IntBitmap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * visitReference, aggregateFieldRefs, nodeFor, finishChildren and countFor are not declared here
 * and come from the superclass side.
 */
class IncomingReferenceBuilder extends ReferenceAggregator {

    public IncomingReferenceBuilder(HeapAnalysis context) {
        super(context);
    }

    /**
     * The first level is walked with a NodeBuffer, so aggregateFieldRefs receives true and the
     * visitor resets the buffer per target. cleanup is passed straight into the RootNode.
     */
    public AggregateTree buildIncoming(int memberIndex, boolean cleanup) throws IOException {
        IntBlockFile treeFile = IntBlockFile.createTemporaryNamed("jmi", true);
        HeapObjectSet prepared = context.getObjectSet(memberIndex);

        RootNode root = new RootNode(treeFile, prepared, RootNode.Kind.INCOMING, false, cleanup);
        prepared.retainCloseable(root);

        walk(root, prepared.getObjects(), new NodeBuffer());

        return new AggregateTree(root.getChildren());
    }

    /**
     * A node whose child list is already non-null is returned as it stands. Otherwise the walk
     * runs over its outgoing set with no NodeBuffer, so setDepth skips the reset and
     * aggregateFieldRefs gets false, and finishChildren then post-processes the new children.
     */
    public AggregateList computeForNode(HeapNode node) throws IOException {
        if (node.getChildren() == null) {
            walk(node, node.getOutgoingSet(), null);
            finishChildren(node.getChildren(), node);
        }

        return new AggregateList(node.getChildren());
    }

    /**
     * newRemoveSet returns this same queue, which is what lets the IntSequence overload of collect
     * cast its set back to IntFilter.
     */
    protected IntFilter newQueue() {
        return new SpillingIntSet(context.getNextId());
    }

    /**
     * Each index of the sequence is passed with the current node's NamedReference to
     * ReferenceCollector.collectMatching. Matches go through the sink straight into removeFilter.
     */
    protected void collect(IntSequence index, HeapNode current, HeapNode removed, IntFilter removeFilter)
        throws IOException
    {
        ReferenceCollector filler = new ReferenceCollector(context);
        NamedReference ref = current.getNamedReference(context);
        ReferenceCollector.IndexSink sink = removeFilter::add;

        IntIterator iter = index.iterator();
        while (iter.hasNext())
            filler.collectMatching(iter.next(), ref, sink);

    }

    /**
     * Instance keys here use INSTANCE_OF_CLASS with the owner id and both remaining header values
     * zero.
     */
    @Override
    protected void writeInstanceKey(NodeHeader writer, long owner) {
        writer.assign(ReferenceType.INSTANCE_OF_CLASS, owner, 0, 0);
    }

    // implementation

    private void walk(HeapNode root, IntSequence index, NodeBuffer buffer) throws IOException {
        // Progress is scaled by countFor(root). With done 100 and total 400, the 200th object
        // reports 200*100/400 = 50. count is a long, so the product is computed in long
        // arithmetic. An empty index never enters the loop, so total is never used as a zero
        // divisor.
        int done = countFor(root);
        int total = index.size();
        long count = 0;
        // Shared by visitReference and aggregateFieldRefs across all objects of this walk, not
        // reset per object.
        IntBitmap others = new IntBitmap();
        // reversed follows the root's isWithOutgoing flag. In that mode visitRef first tries to
        // resolve fields through the collection traverser.
        IncomingVisitor visitor = new IncomingVisitor(buffer, root, root.getRoot().isWithOutgoing());
        try {
            IntIterator iter = index.iterator();
            while (iter.hasNext()) {
                context.reportProgress(ProgressPhase.COLLECTING_DATA, ++count * done / total);
                int refIndex = iter.next();

                // Must come before the getItemAt loop: visitRef and visitKey record only
                // references whose index equals this value, and the buffer is reset for each
                // target.
                visitor.setDepth(refIndex);

                IntIterator ref = context.getItemAt(refIndex, true);
                while (ref.hasNext()) {
                    int oidIndex = ref.next();
                    // An object whose item list contains itself does not have its own record
                    // visited, even when visitReference accepts it.
                    if (visitReference(refIndex, oidIndex, root, buffer, others, visitor.refs, visitor.header))
                        if (oidIndex != refIndex)
                            context.visitObject(oidIndex, visitor);
                }
            }

            // Runs once after all objects, using the same node map and header the visitor filled.
            aggregateFieldRefs(others, root, buffer != null, visitor.refs, visitor.header);

            Collection<HeapNode> items = visitor.refs.values();
            items.forEach(HeapNode::flushToOutgoing);

            // The values are copied into a new list, so the children do not follow later changes
            // to refs.
            root.setChildren(new ArrayList<>(items));
        } finally {
            // Buffers are cleared whether or not the walk succeeded.
            visitor.refs.values().forEach(HeapNode::clearBuffer);
        }
    }

    @Override
    protected IntSequence newRemoveSet() {
        return newQueue();
    }

    /**
     * removeSet comes from newRemoveSet, whose declared type is IntFilter, so the cast holds for
     * sets created here.
     */
    @Override
    protected void collect(IntSequence index, HeapNode current, HeapNode removed, IntSequence removeSet)
        throws IOException
    {
        collect(index, current, removed, (IntFilter) removeSet);
    }

    // visitor

    private class IncomingVisitor extends RecordVisitor implements AggregationUtil.NodeVisitor {
        /**
         * Scratch key reused for every node lookup, so an assign must precede each flush.
         */
        private final NodeHeader header = new NodeHeader();
        private final CollectionTraverser traverser = context.getTraverser();
        private final NodeBuffer buffer;
        private final HeapNode node;
        private final boolean reversed;
        /**
         * Index of the object whose referrers are being gathered; set by setDepth.
         */
        private int currentDepth;
        /**
         * Class id of the record being visited. It is updated only when the entry has ClassData,
         * otherwise it keeps the previous record's value.
         */
        private long objectId;
        /**
         * Offset of the record being visited; flush files it as the referring object.
         */
        private int index;

        final Map<AggregateKey,HeapNode> refs = new HashMap<>();
        /**
         * Fields of the current instance's class, used by writeFieldRef to name the field at
         * fieldIndex.
         */
        private ArrayList<FieldDescriptor> classFields;

        public IncomingVisitor(NodeBuffer pool, HeapNode parent, boolean reversed) {
            this.buffer = pool;
            this.node = parent;
            this.reversed = reversed;
        }

        /**
         * Only an instance with ClassData returns true and keeps its fields for visitRef. An
         * instance without ClassData is filed whole under an INSTANCE_FIELD key with field 0, an
         * object array under OBJECT_ARRAY_CONTENT, and a class record is handed to walkClassRefs,
         * which reports back through visitKey.
         */
        @Override
        public boolean visitEntry(RecordEntry entry) throws IOException {
            index = entry.offset();
            ClassData ci = entry.getObject();
            if (ci != null)
                objectId = ci.getClassId();
            switch (entry.getKind()) {
                case INSTANCE: {
                    if (ci != null) {
                        classFields = ci.getAllFields();
                        return true;
                    }
                    header.assign(ReferenceType.INSTANCE_FIELD, objectId, 0, 0);
                    flush();
                }
                return false;

                case OBJECT_ARRAY: {
                    header.assign(ReferenceType.OBJECT_ARRAY_CONTENT, objectId, 0, 0);
                    flush();
                }
                return false;

                case CLASS: {
                    // The class map lookup can miss, in which case nothing is recorded for that
                    // class.
                    ClassRecord rec = (ClassRecord) context.getClassMap().get(ci);
                    if (rec != null) {
                        AggregationUtil.walkClassRefs(context, header, rec, this);
                    }
                }
                return false;
            }

            return false;
        }

        /**
         * Only references to the current target count. In reversed mode a resolvable collection
         * reference is filed under the resolved reference's type, with the resolved target's index
         * (narrowed to int) as the buffered object instead of this record. Otherwise the plain
         * field key is used.
         */
        @Override
        public boolean visitRef(int refIndex, int fieldIndex, boolean primitive) throws IOException {
            if (refIndex == currentDepth) {
                if (reversed) {
                    header.assign(ReferenceType.INSTANCE_FIELD, objectId, 0, fieldIndex);
                    ObjectReference ref = traverser.resolveReference(header, index, true);
                    if (ref != null) {
                        header.assign(ref.getType(), 0, 0, 0);
                        nodeFor(refs, node, header, buffer, currentDepth).isBuffered((int) ref.getTarget().getIndex());
                        return true;
                    }
                }

                AggregationUtil.writeFieldRef(header, objectId, classFields, fieldIndex);
                flush();
            }

            // Always true, so every field of the record is offered.
            return true;
        }

        /**
         * Files the current record's offset under the node for whatever key header holds now,
         * within the current target.
         */
        private void flush() {
            nodeFor(refs, node, header, buffer, currentDepth).isBuffered(index);
        }

        /**
         * computeForNode walks without a buffer, hence the null check.
         */
        public void setDepth(int refIndex) {
            this.currentDepth = refIndex;
            if (buffer != null)
                buffer.reset();
        }

        /**
         * Callback from walkClassRefs; it flushes the header that walk was given, and only for
         * references to the current target.
         */
        @Override
        public void visitKey(AggregateKey key, ReferenceSource source, int refIndex) throws IOException {
            if (refIndex == currentDepth)
                flush();
        }
    }
}
