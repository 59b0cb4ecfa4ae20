/*
 * Groups the direct targets of a set of objects into child nodes keyed by field, array content or
 * collection role. For each source id the visitor gets startObject, then the object's entry, then
 * each edge, and for resolved collections the elements through the merge handler. Every target id
 * goes into the matching node's instance buffer and the source id into its holder set. Afterwards
 * nodes that gathered targets turn their buffers into reference paths and become the children, and
 * all buffers are closed even on failure.
 */
package com.zendeno.core.aggregation;

import com.zendeno.core.events.ProgressState;
import com.zendeno.core.api.response.failure.ReferenceKey;
import com.zendeno.core.engine.HeapAnalysis;
import com.zendeno.core.engine.ObjectInfo;
import com.zendeno.core.e.heapquery.CollectionKindFactory;
import com.zendeno.core.index.EdgeVisitor;
import com.zendeno.core.index.HeapEntry;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.ClassObject;
import com.zendeno.core.model.FieldDescriptor;
import com.zendeno.core.model.ReferenceType;
import com.zendeno.core.util.ids.IdSet;
import com.zendeno.core.util.collections2.IntIterator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

// expands a single level of outgoing references
public class OutgoingTraversal extends ReferenceTraversal {

    /**
     * New nodes need a buffer for targets and a holder set, since the visitor writes both without
     * null checks.
     */
    private static final Consumer<MergedReference> initCaches = ref -> {
        ref.initInstances();
        ref.initHolderCache();
    };

    public OutgoingTraversal(HeapAnalysis session) {
        super(session);
    }

    @Override
    protected boolean isTransitive() {
        return false;
    }

    @Override
    protected void expand(IdSet merged, MergedReference result) throws IOException {
        int totalWork = merged.size();
        long work = 0;
        OutgoingVisitor visitor = new OutgoingVisitor(result);
        try {
            IntIterator idIterator = merged.iterator();
            while (idIterator.hasNext()) {
                session.setProgress(ProgressState.COLLECTING_DATA, 100 * ++work / totalWork);
                int nextIndex = idIterator.next();
                visitor.startObject(nextIndex);
                session.forEachReference(nextIndex, visitor);
            }
            // Drops nodes that never got a target, such as nodes made by startPair when no visit
            // followed.
            List<MergedReference> nodes = visitor.nodes.values().stream().filter(node -> node.getInstanceCount() > 0).collect(Collectors.toList());
            nodes.forEach(MergedReference::moveInstancesToReferences);
            result.setChildren(nodes);
        } finally {
            // Closes the buffers of every node, including dropped ones; nodes already moved have
            // no buffer left, so their release does nothing.
            visitor.nodes.values().forEach(MergedReference::release);
        }
    }

    private class OutgoingVisitor extends EdgeVisitor implements CollectionKindFactory.Visitor, NodeFactory.NodeVisitor {

        private final RefKey nodeKey = new RefKey();
        private final MergedReference root;
        private final boolean aggregated;
        private final CollectionKindFactory resolver = session.getMergeHandler();
        final Map<ReferenceKey, MergedReference> nodes = new HashMap<>();
        private MergedReference currentNode;
        private boolean currentAdded;
        private Set<ReferenceKey> seenKeys;
        private long currentId;
        private int currentObject;
        private ClassInfo.CollectionKind currentKind;
        private ArrayList<FieldDescriptor> fields;
        private MergedReference fromNode;
        private MergedReference toNode;
        private boolean fromAdded;
        private boolean toAdded;

        public OutgoingVisitor(MergedReference root) {
            this.root = root;
            aggregated = root.getTree().isResolveCollections();
        }

        @Override
        public boolean visitEntry(HeapEntry source) throws IOException {
            ClassInfo cls = source.getObject();
            if (cls != null) {
                currentId = cls.getClassId();
            }

            // Clears the per-entry state so edges of this entry are not credited to the previous
            // entry's node or fields.
            currentNode = null;
            currentKind = ClassInfo.CollectionKind.NONE;
            fields = null;
            switch (source.getType()) {
                case CLASS: {
                    // Class entries look up their class object and report its references through
                    // writeClassRefs, passing this visitor as the NodeVisitor; false is returned
                    // for every class entry.
                    ClassObject clsObj = (ClassObject) session.getClassItems().get(cls);
                    if (clsObj != null) {
                        seenKeys = new HashSet<>();
                        NodeFactory.writeClassRefs(session, nodeKey, clsObj, this);
                    }
                    return false;
                }
                case INSTANCE:
                    // Instances with a class leave currentNode null so each edge gets a node per
                    // field; the collection kind is read only when collections are resolved, and
                    // only then does endEntry call the resolver.
                    if (cls != null) {
                        fields = cls.getAllFields();
                        if (aggregated) {
                            currentKind = cls.getCollectionKind();
                        }
                    } else {
                        nodeKey.set(ReferenceType.INSTANCE_FIELD, currentId, 0, 0);
                        currentNode = NodeFactory.findOrCreateNode(nodes, root, nodeKey, initCaches);
                    }
                    return true;
                case OBJECT_ARRAY:
                    // All elements of an object array go to one OBJECT_ARRAY_CONTENT node keyed by
                    // the array's class id.
                    nodeKey.set(ReferenceType.OBJECT_ARRAY_CONTENT, currentId, 0, 0);
                    currentNode = NodeFactory.findOrCreateNode(nodes, root, nodeKey, initCaches);
                    return true;
                default:
                    return false;
            }
        }

        @Override
        public boolean visitEdge(int targetId, int fieldIndex, boolean strong) throws IOException {
            if (targetId != -1) {
                if (currentNode == null) {
                    // Field edges build a key from the class id and the field at fieldIndex; the
                    // holder is added on every such edge, not once per object.
                    NodeFactory.writeFieldValue(nodeKey, currentId, fields, fieldIndex);
                    MergedReference node = NodeFactory.findOrCreateNode(nodes, root, nodeKey, initCaches);
                    node.hasInstance(targetId);
                    node.addHolderPath(currentObject);
                } else {
                    currentNode.hasInstance(targetId);
                    if (!currentAdded) {
                        currentAdded = true;
                        currentNode.addHolderPath(currentObject);
                    }
                }
            }
            return true;
        }

        @Override
        public void endEntry() throws IOException {
            if (this.currentKind != ClassInfo.CollectionKind.NONE) {
                resolver.resolve(this.currentObject, this.currentKind, this);
            }
        }

        // aggregate collections
        @Override
        public void accept(ReferenceKey fieldKey, ObjectInfo containerObject, int targetId) throws IOException {
            if (targetId != -1) {
                MergedReference node = NodeFactory.findOrCreateNode(nodes, root, fieldKey, initCaches);
                node.hasInstance(targetId);
                if (!seenKeys.contains(fieldKey)) {
                    seenKeys.add(new RefKey(fieldKey));
                    node.addHolderPath(currentObject);
                }
            }
        }

        public void startObject(int objectId) {
            currentAdded = false;
            currentObject = objectId;
        }

        @Override
        public boolean startPair(ReferenceKey fromKey, ReferenceKey toKey) {
            // A pair may lack a from side; each side gets its node up front and its holder flag
            // reset, so visit adds the current object as holder at most once per side per pair.
            fromNode = fromKey == null ? null : NodeFactory.findOrCreateNode(nodes, root, fromKey, initCaches);
            toNode = NodeFactory.findOrCreateNode(nodes, root, toKey, initCaches);
            fromAdded = false;
            toAdded = false;
            return true;
        }

        @Override
        public void visit(int targetId, boolean isFromNode) throws IOException {
            if (targetId != -1) {
                MergedReference node;
                if (isFromNode) {
                    node = fromNode;
                    if (!fromAdded) {
                        fromAdded = true;
                        node.addHolderPath(currentObject);
                    }
                } else {
                    node = toNode;
                    if (!toAdded) {
                        toAdded = true;
                        node.addHolderPath(currentObject);
                    }
                }
                node.hasInstance(targetId);
            }
        }

    }

}
