package com.zendeno.core.heap.collections;

import com.zendeno.core.aggregation.NodeHeader;
import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.analysis.HeapObjectSet;
import com.zendeno.core.calltree.RecordKind;
import com.zendeno.core.calltree.BaseTreeModel;
import com.zendeno.core.calltree.ClassData;
import com.zendeno.core.calltree.FieldDescriptor;
import com.zendeno.core.calltree.ObjectReference;
import com.zendeno.core.calltree.ReferenceType;
import com.zendeno.core.dump.outgoing.RecordEntry;
import com.zendeno.core.dump.outgoing.RecordVisitor;
import com.zendeno.core.memory.IntStack;
import com.zendeno.core.messages.TimedFlagsMessage;
import com.zendeno.core.snapshot.aggregate.keys.AggregateKey;
import com.zendeno.core.util.collections2.IntIterator;
import com.zendeno.core.util.collections.sequence.ArrayIntSequence;
import com.zendeno.core.util.collections.sequence.NodeAnnotation;
import com.zendeno.core.util.collections.set.IntHashSet;
import com.zendeno.core.util.collections.set.IntSet;
import com.zendeno.core.util.collections.set.LongKeyIndex;
import com.zendeno.core.util.collections.set.LongKeySet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Traverser for container classes.
 */
public class CollectionTraverser {
    private static final String LINKED_LIST_CLASS = "java.util.LinkedList";
    private static final String TREE_MAP_CLASS = "java.util.TreeMap";
    private static final String TREE_MAP_ENTRY_CLASS = "java.util.TreeMap$Entry";
    private static final String CONCURRENT_HASH_MAP_CLASS = "java.util.concurrent.ConcurrentHashMap";
    private static final String CHM_TREE_NODE_CLASS = "java.util.concurrent.ConcurrentHashMap$TreeNode";
    private static final String CHM_TREE_BIN_CLASS = "java.util.concurrent.ConcurrentHashMap$TreeBin";
    private static final String CHM_HASH_ENTRY_CLASS = "java.util.concurrent.ConcurrentHashMap$HashEntry";
    private static final String WEAK_HASH_MAP_ENTRY_CLASS = "java.util.WeakHashMap$Entry";
    private static final String PROPERTIES_CLASS = "java.util.Properties";
    private static final Set<String> MAP_CLASSES = new HashSet<String>(
            Arrays.asList("java.util.HashMap", "java.util.Hashtable", "java.util.LinkedHashMap",
                    PROPERTIES_CLASS, "java.util.WeakHashMap", CONCURRENT_HASH_MAP_CLASS));
    private static final Set<String> MAP_NODE_CLASSES = new HashSet<String>(
            Arrays.asList("java.util.HashMap$Node", "java.util.HashMap$TreeNode", "java.util.HashMap$Entry", "java.util.Hashtable$Entry",
                    "java.util.LinkedHashMap$Entry", TREE_MAP_ENTRY_CLASS, "java.util.MapEntry", CHM_TREE_NODE_CLASS, "java.util.concurrent.ConcurrentHashMap$Node", CHM_HASH_ENTRY_CLASS));
    private static final Set<String> TREE_MAP_ONLY = Collections.singleton(TREE_MAP_CLASS);
    private static final Map<String, ClassData.ContainerKind> KIND_BY_CLASS = new HashMap<String, ClassData.ContainerKind>();

    private static final String ROOT_FIELD = "root";
    private static final String VALUE_FIELD = "value";
    private static final String KEY_FIELD = "key";
    private static final String VAL_FIELD = "val";
    private static final String REFERENT_FIELD = "referent";
    private static final String[] KEY_FIELD_NAMES = { KEY_FIELD, VALUE_FIELD, VAL_FIELD };

    static {
        MAP_CLASSES.forEach((c) -> KIND_BY_CLASS.put(c, ClassData.ContainerKind.HASH_MAP));
        TREE_MAP_ONLY.forEach((c) -> KIND_BY_CLASS.put(c, ClassData.ContainerKind.TREE_MAP));
        KIND_BY_CLASS.put(LINKED_LIST_CLASS, ClassData.ContainerKind.LINKED_LIST);
    }

    private static final String[] LIST_HEAD_FIELDS = { "header", "first", "voidLink" };
    private static final String[] TABLE_FIELDS = { "table", "elementData", "segments" };

    private final LongKeySet visitedIds = new LongKeyIndex();
    private final HeapAnalysis reader;
    private boolean initialized;

    /**
     * Interface for visitor.
     */
    public interface Visitor {
        /**
         * Called for entries of a collection.
         * @param refIndex the referenced object
         * @param isKey true for keys of a map, false for the rest
         */
        void visit(int refIndex, boolean isKey) throws IOException;
    }

    public interface PairFilterVisitor extends Visitor {
        boolean matchesPair(AggregateKey e1, AggregateKey e2);
    }

    public CollectionTraverser(HeapAnalysis reader) {
        this.reader = reader;
    }

    /**
     * Return the {@link ClassData.ContainerKind} that describes the container class for the given class data.
     * @param cls a class data object
     * @return a container kind
     */
    public static ClassData.ContainerKind kindOf(ClassData cls) {
        while (cls != null) {
            ClassData.ContainerKind kind = KIND_BY_CLASS.get(cls.getClassName());
            if (kind != null) {
                return kind;
            }
            cls = cls.getSuperClass();
        }
        return ClassData.ContainerKind.NONE;
    }

    private int fieldIndex(int id, String name) throws IOException {
        return fieldIndices(id, name)[0];
    }

    /*
     * Give the tree node and entry classes of HashMap and ConcurrentHashMap the class id of the
     * corresponding node class if they extend it. This is done only once.
     */
    public synchronized void locateNodeClasses() {
        // The flag is set before the scan, so later calls return at once even if the scan throws.
        if (!initialized) {
            initialized = true;

            ClassData linkedHashMapEntry = null, hashMapNode = null, hashMapTreeNode = null;
            ClassData chmHashNode = null, chmTreeNode = null, chmTreeBin = null;

            for (ClassData cls : reader.getItems().values()) {
                String className = cls.getClassName();
                if ("java.util.HashMap$Node".equals(className)) {
                    hashMapNode = cls;
                } else if ("java.util.HashMap$TreeNode".equals(className)) {
                    hashMapTreeNode = cls;
                } else if ("java.util.LinkedHashMap$Entry".equals(className)) {
                    linkedHashMapEntry = cls;
                } else if ("java.util.concurrent.ConcurrentHashMap$Node".equals(className)) {
                    chmHashNode = cls;
                } else if ("java.util.concurrent.ConcurrentHashMap$TreeNode".equals(className)) {
                    chmTreeNode = cls;
                } else if ("java.util.concurrent.ConcurrentHashMap$TreeBin".equals(className)) {
                    chmTreeBin = cls;
                }
            }

            // HashMap$TreeNode extends LinkedHashMap$Entry, which extends HashMap$Node, so both
            // are checked against HashMap$Node.
            removeFromChain(hashMapNode, hashMapTreeNode, linkedHashMapEntry);
            removeFromChain(chmHashNode, chmTreeNode, chmTreeBin);
        }
    }

    /*
     * Set the class id of the tree node class to the id of the hash node class if it extends it. Only in that
     * case the same is done for the entry class.
     */
    protected static void removeFromChain(ClassData hashNode, ClassData treeNode, ClassData entry) {
        if (hashNode == null || treeNode == null) {
            return;
        }

        ClassData superClass = treeNode.getSuperClass();
        boolean isChild = false;
        while (superClass != null) {
            if (superClass == hashNode) {
                isChild = true;
                // The tree node takes over the id of the node class it extends, so both count as
                // one class from here on.
                treeNode.setAddress(hashNode.getClassId());
                break;
            }
            superClass = superClass.getSuperClass();
        }

        // The entry class is only merged when the tree node was merged too. A missing or unrelated
        // entry class leaves both ids unchanged.
        if (!isChild || entry == null) {
            return;
        }

        superClass = entry.getSuperClass();
        while (superClass != null) {
            if (superClass == hashNode) {
                entry.setAddress(hashNode.getClassId());
                return;
            }

            superClass = superClass.getSuperClass();
        }
    }

    private static class TreeEntryFields {
        int left = -1;
        int right = -1;
        int next = -1;

        boolean isHashNode = false;
    }

    /*
     * Scan a hash table node and return the references to its key, its value and the next node.
     * For a TreeBin only the first node is returned as next node.
     */
    private TreeEntryFields scanTreeEntry(final int entryId) throws IOException {
        final TreeEntryFields result = new TreeEntryFields();
        reader.forEachReference(entryId, new RecordVisitor() {
            ArrayList<FieldDescriptor> fields;
            private boolean treeBin;

            @Override
            public boolean visitEntry(RecordEntry entry) throws IOException {
                if (entry.getObject() == null) {
                    return false;
                }
                fields = entry.getObject().getAllFields();
                if (entry.getObject().getClassName().equals("java.util.HashMap$TreeBin") ||
                        entry.getObject().getClassName().equals(CHM_TREE_BIN_CLASS)) {
                    treeBin = true;
                }
                return fields != null;
            }

            @Override
            public boolean visitRef(int targetId, int index, boolean isMirrorField) throws IOException {
                String name = fields.get(index).getName();
                // A TreeBin contributes only its "first" node. The tree nodes also form a
                // next-linked chain, so walking that chain reaches every entry without descending
                // left and right.
                if (treeBin) {
                    // In a TreeBin we're only looking for the reference to the first node because we can traverse the tree via the "next" references.
                    if (name.equals("first")) {
                        result.next = targetId;
                    }
                } else {
                    result.isHashNode = true;
                    // "referent" counts as a key because WeakHashMap entries hold their key
                    // through the reference's referent field.
                    if (isKeyField(name)) {
                        result.left = targetId;
                    } else if (isValueField(name)) {
                        result.right = targetId;
                    } else if (name.equals("next")) {
                        result.next = targetId;
                    }
                }
                return true;
            }
        });
        return result;
    }

    private static boolean isValueField(String name) {
        return name.equals(VALUE_FIELD) || name.equals(VAL_FIELD);
    }

    private static boolean isKeyField(String name) {
        return name.equals(KEY_FIELD) || name.equals(REFERENT_FIELD);
    }

    /*
     * Return the targets of the references from the given source object through the given field names,
     * -1 for each field name without a reference.
     */
    private int[] fieldIndices(int id, final String... names) throws IOException {
        // Each slot lines up with names[i] and stays -1 when no reference through that field name
        // exists, for example a null field.
        final int[] indices = new int[names.length];
        for (int i = 0; i < indices.length; i++) {
            indices[i] = -1;
        }
        reader.forEachReference(id, new RecordVisitor() {
            ArrayList<FieldDescriptor> fields;

            @Override
            public boolean visitEntry(RecordEntry entry) throws IOException {
                fields = entry.getObject().getAllFields();
                return fields != null;
            }

            @Override
            public boolean visitRef(int targetId, int index, boolean isMirrorField) throws IOException {
                String name = fields.get(index).getName();
                // If several fields share a name, as with shadowed fields in a class hierarchy,
                // the last reference visited wins.
                for (int i = 0; i < names.length; i++) {
                    if (names[i].equals(name)) {
                        indices[i] = targetId;
                    }
                }
                return true;
            }
        });
        return indices;
    }

    private void visitArray(int id, final Visitor visitor) throws IOException {
        reader.forEachReference(id, new RecordVisitor() {
            @Override
            public boolean visitRef(int targetId, int index, boolean isMirrorField) throws IOException {
                visitor.visit(targetId, false);
                return true;
            }
        });
    }

    /**
     * Visit the elements of a linked list. Depending on the implementation, the list starts at one of the fields
     * <code>header</code>, <code>first</code> or <code>voidLink</code>.
     */
    private void visitLinkedList(int containerId, Visitor visitor) throws IOException {
        int[] indices = fieldIndices(containerId, LIST_HEAD_FIELDS);
        // Only the first of header, first and voidLink that is present is used. header and
        // voidLink are circular lists whose head is a sentinel with no element, so traversal
        // starts at head.next and stops on returning to head. first is a null-terminated chain.
        if (indices[0] != -1) {
            // circular list that ends when the header node is reached again
            int head = indices[0];
            int index = fieldIndex(head, "next");
            // If a next link is missing, index becomes -1, which never equals head. The loop then
            // goes on with -1 as the node.
            while (index != head) {
                int[] fields = fieldIndices(index, new String[] { "element", "next" });
                visitor.visit(fields[0], false);
                index = fields[1];
            }
        } else if (indices[1] != -1) {
            int index = indices[1];
            while (index != -1) {
                int[] fields = fieldIndices(index, new String[] { "item", "next" });
                visitor.visit(fields[0], false);
                index = fields[1];
            }
        } else if (indices[2] != -1) {
            int head = indices[2];
            int index = fieldIndex(head, "next");
            while (index != head) {
                int[] fields = fieldIndices(index, new String[] { "data", "next" });
                visitor.visit(fields[0], false);
                index = fields[1];
            }
        }
    }

    /**
     * Visit the entries of the hash table in the first field that is found, out of
     * <code>table, elementData, segments</code>. The <code>segments</code> field holds an array of segments,
     * each of which has its own <code>table</code>.
     */
    private void visitHashTable(int id, final Visitor visitor) throws IOException {
        int[] indices = fieldIndices(id, TABLE_FIELDS);

        // Priority follows TABLE_FIELDS: table, then elementData, then segments. Only the first
        // one present is traversed.
        if (indices[0] != -1) {
            visitTableEntries(visitor, indices[0]);
        } else if (indices[1] != -1) {
            visitTableEntries(visitor, indices[1]);
        } else if (indices[2] != -1) {
            reader.forEachReference(indices[2], new RecordVisitor() {
                @Override
                public boolean visitRef(int targetId, int index, boolean isMirrorField) throws IOException {
                    // iterate over all segments
                    visitTableEntries(visitor, fieldIndex(targetId, "table"));
                    return true;
                }
            });
        }
    }

    private void visitTableEntries(final Visitor visitor, int tableId) throws IOException {
        reader.forEachReference(tableId, new RecordVisitor() {
            IntSet visited = new IntHashSet();

            @Override
            public boolean visitRef(int targetId, int index, boolean isMirrorField) throws IOException {
                int entryId = targetId;
                visited.clear();
                // follow the bucket chain, stopping at nodes that were already seen
                while (entryId != -1 && visited.add(entryId)) {
                    TreeEntryFields entry = scanTreeEntry(entryId);
                    // Nodes with no reference fields never set isHashNode and produce no visit,
                    // but their next link is still followed. A TreeBin only supplies next, through
                    // "first", so its tree is walked as a plain chain.
                    if (entry.isHashNode) {
                        // Missing key or value fields are passed on as -1.
                        visitor.visit(entry.left, true);
                        visitor.visit(entry.right, false);
                    }
                    entryId = entry.next;
                }
                return true;
            }
        });
    }

    private void visitTreeMap(int id, Visitor visitor) throws IOException {
        boolean java6 = false;
        IntStack stack = new IntStack();
        int root = fieldIndex(id, ROOT_FIELD);
        if (root != -1) {
            stack.push(root);
            // A root of class TreeMap$Node means a layout where each node holds arrays of keys and
            // values instead of a single key and value.
            java6 = reader.getEntryAt(root).getObject().getClassName().equals("java.util.TreeMap$Node");
        }
        while (!stack.isEmpty()) {
            int index = stack.pop();
            // Depth-first walk with an explicit stack, so a deep tree cannot overflow the call
            // stack. Visit order is not sorted key order.
            int[] indices = java6 ? fieldIndices(index, "keys", "values", "left", "right") :
                fieldIndices(index, KEY_FIELD, VALUE_FIELD, "left", "right");

            if (java6) {
                reader.forEachReference(indices[0], new RecordVisitor() {
                    @Override
                    public boolean visitRef(int targetId, int index, boolean isMirrorField) throws IOException {
                        visitor.visit(targetId, true);
                        return true;
                    }
                });
                reader.forEachReference(indices[1], new RecordVisitor() {
                    @Override
                    public boolean visitRef(int targetId, int index, boolean isMirrorField) throws IOException {
                        visitor.visit(targetId, false);
                        return true;
                    }
                });
            } else {
                visitor.visit(indices[0], true);
                visitor.visit(indices[1], false);
            }

            // A missing child reads as -1 and is not pushed.
            if (indices[2] != -1) {
                stack.push(indices[2]);
            }
            if (indices[3] != -1) {
                stack.push(indices[3]);
            }
        }
    }

    private int firstFieldIndex(int id, String... names) throws IOException {
        for (int index : fieldIndices(id, names)) {
            if (index != -1) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Visit all references of a collection class, such as a LinkedList or a Map.
     * @param id the index of the collection object
     * @param includeAll true to also check the superclasses of a class that was recorded as a container before
     * @param visitor a visitor for visiting the references
     */
    public void visitReferences(int id, boolean includeAll, Visitor visitor) throws IOException {
        RecordEntry recordEntry = reader.getEntryAt(id);
        if (recordEntry.getKind() == RecordKind.INSTANCE) {
            ClassData cls = recordEntry.getObject();
            // Superclasses are walked only when includeAll is set and this class id was recorded
            // by resolveEntry. Otherwise just the object's own class is tried, once.
            boolean allowed = includeAll && visitedIds.contains(cls.getClassId());
            while (cls != null && !cls.getClassName().equals("java.lang.Object")) {
                // Stops at the first class in the chain that is a known collection, so a subclass
                // of HashMap is traversed with the HashMap layout.
                if (visitKnownCollection(id, cls.getClassName(), visitor) || !allowed) {
                    break;
                }
                cls = cls.getSuperClass();
            }
        } else if (recordEntry.getKind() == RecordKind.OBJECT_ARRAY) {
            visitArray(id, visitor);
        }
    }

    /*
     * Visit all entries of a known collection class. Return true if the given class name represents
     * a known collection class and so the traversal could take place.
     */
    private boolean visitKnownCollection(int id, String className, Visitor visitor) throws IOException {
        if (className.equals("java.util.ArrayList") || className.equals("java.util.Vector")) {
            // ArrayList and Vector keep their elements in an array field; whichever of elementData
            // or array is found first is visited.
            visitArray(firstFieldIndex(id, "elementData", "array"), visitor);
        } else if (className.equals(LINKED_LIST_CLASS)) {
            visitLinkedList(id, visitor);
        } else if (className.equals(TREE_MAP_CLASS)) {
            visitTreeMap(id, visitor);
        } else if (className.equals("java.util.HashSet") || className.equals("java.util.LinkedHashSet")) {
            // Hash sets are only visited for keys.
            visitHashTable(firstFieldIndex(id, "map", "backingMap"), new FilteredVisitor(visitor));
        } else if (className.equals("java.util.TreeSet")) {
            // TreeSet keeps its elements as the keys of a backing tree map, so only the keys are
            // passed on, and they arrive as non-key elements.
            visitTreeMap(firstFieldIndex(id, "m", "backingMap"), new FilteredVisitor(visitor));
        } else if (MAP_CLASSES.contains(className)) {
            if (className.equals(PROPERTIES_CLASS)) {
                // If the properties object references a map through the field "map", traverse that map instead.
                int hashMap = fieldIndex(id, "map");
                if (hashMap != -1) {
                    id = hashMap;
                }
            }
            visitHashTable(id, visitor);
        } else {
            return false;
        }
        return true;
    }

    /**
     * Collect the keys and/or the values of the collection given by the message into a new object set.
     * @param flags the message with the collection and the kinds of entries to collect
     * @return an object set
     */
    public HeapObjectSet collectEntries(TimedFlagsMessage flags) throws IOException {
        final HeapObjectSet entries = reader.newObjectSet(true);
        // The message's timestamp carries the collection's object index. isEnabled selects keys
        // and isActive selects values; list and set elements arrive as non-keys and so count as
        // values.
        visitReferences((int) flags.getTimestamp(), false, (refIndex, isKey) -> {
            if (flags.isEnabled() && isKey || flags.isActive() && !isKey) {
                entries.addFromRecord(reader.getEntryAt(refIndex), refIndex);
            }
        });
        return entries;
    }

    private FieldDescriptor linkedListElement(AggregateKey key) {
        return getFieldOfClass(key, LINKED_LIST_CLASS + '$', true, new String[] { "element", "item", "data" });
    }

    public void visitByKind(int id, ClassData.ContainerKind kind, PairFilterVisitor visitor) throws IOException {
        switch (kind) {
        case LINKED_LIST:
            // The sample headers let the filter decide before traversal whether content, key or
            // value references are wanted at all. Their numeric fields are zero placeholders.
            if (visitor.matchesPair(null, new NodeHeader(ReferenceType.COLLECTION_CONTENT, 0L, 0L, 0))) {
                visitLinkedList(id, visitor);
            }
            break;
        case HASH_MAP:
            if (visitor.matchesPair(new NodeHeader(ReferenceType.MAP_KEY, 0L, 0L, 0), new NodeHeader(ReferenceType.MAP_VALUE, 0L, 0L, 0))) {
                visitHashTable(id, visitor);
            }
            break;
        case TREE_MAP:
            if (visitor.matchesPair(new NodeHeader(ReferenceType.MAP_KEY, 0L, 0L, 0), new NodeHeader(ReferenceType.MAP_VALUE, 0L, 0L, 0))) {
                visitTreeMap(id, visitor);
            }
            break;
        default:
            break;
        }
    }

    /**
     * Find the collection that holds the object with the given index as an element, a key or a value, when
     * the given key describes the reference from the collection's node to that object.
     * @param key the key pointing at the entry
     * @param index the index of the node object
     * @param buildTreeModel true to also resolve map nodes, false to resolve only linked list nodes
     * @return a reference to the collection or <code>null</code>
     */
    public ObjectReference resolveEntry(AggregateKey key, int index, boolean buildTreeModel) throws IOException {
        FieldDescriptor entryField = linkedListElement(key);
        if (entryField != null) {
            FieldDescriptor nextField = entryField.getDefiningClass().findInstanceField("next");
            if (nextField != null) {
                // Walks back through incoming "next" links from the element's node until an object
                // of the LinkedList class is reached.
                int entryId = findAncestor(index, LINKED_LIST_CLASS, new FieldDescriptor[] { nextField });
                if (entryId != -1) {
                    BaseTreeModel entryModel = reader.getTreeModel(reader.getEntryAt(entryId), false);
                    // Records the collection's class id so that a later visitReferences with
                    // includeAll may also check its superclasses.
                    visitedIds.add(entryModel.getObjectId());
                    return new ObjectReference(ReferenceType.COLLECTION_CONTENT, entryModel.getClassData().getClassId(), 0L, 0, entryModel);
                }
            }
        } else if (buildTreeModel) {
            // Non-linked list class.
            final ClassData clsData = (ClassData) reader.getItems().get(key.getId());
            FieldDescriptor field;
            if (clsData != null && clsData.getClassName().equals(WEAK_HASH_MAP_ENTRY_CLASS)) {
                field = getFieldByName(key, clsData, REFERENT_FIELD, VALUE_FIELD);
            } else {
                field = getFieldByClassSet(key, MAP_NODE_CLASSES, KEY_FIELD_NAMES);
            }
            if (field != null && clsData != null) {
                int lastDollar = clsData.getClassName().indexOf('$');
                // TreeMap entries are linked by left and right, so the search climbs through those
                // fields to the map. The map's class name is the entry's class name cut at the
                // first '$'.
                if (clsData.isSubclassOf(TREE_MAP_ENTRY_CLASS)) {
                    FieldDescriptor rightField = clsData.findStaticField("right");
                    FieldDescriptor leftField = clsData.findStaticField("left");
                    if (leftField != null && rightField != null && lastDollar > -1) {
                        int entryId = findAncestor(index, clsData.getClassName().substring(0, lastDollar), leftField, rightField);
                        if (entryId != -1) {
                            BaseTreeModel entryModel = reader.getTreeModel(reader.getEntryAt(entryId), false);
                            visitedIds.add(entryModel.getObjectId());
                            ReferenceType referenceType = field.getName().equals(VALUE_FIELD) ? ReferenceType.MAP_VALUE : ReferenceType.MAP_KEY;
                            return new ObjectReference(referenceType, entryModel.getClassData().getClassId(), 0L, 0, entryModel);
                        }
                    }
                } else {
                    FieldDescriptor nextField = clsData.findStaticField("next");
                    if (nextField != null && lastDollar > -1) {
                        int search = index;
                        // A ConcurrentHashMap tree node sits below a TreeBin, so the search for
                        // the table starts from that TreeBin.
                        if (CHM_TREE_NODE_CLASS.equals(clsData.getClassName())) {
                            // Tree nodes of a ConcurrentHashMap are held by a TreeBin, so look for the TreeBin first.
                            search = findAncestor(index, CHM_TREE_BIN_CLASS, new FieldDescriptor[] { nextField });
                        }
                        // Climbs the bucket chain through "next" to the table array, then from the
                        // table to the map class named before the '$'.
                        int entryId = findAncestor(search, "[L", new FieldDescriptor[] { nextField });
                        if (entryId != -1) {
                            // For a segmented ConcurrentHashMap the table belongs to a Segment;
                            // the climb goes from the segment to the segments array before looking
                            // for the map.
                            if (clsData.getClassName().equals(CHM_HASH_ENTRY_CLASS)) {
                                // The table may belong to a segment, which in turn is held by the segments array
                                // of the ConcurrentHashMap.
                                int segmentId = findAncestor(entryId, "java.util.concurrent.ConcurrentHashMap$Segment", new FieldDescriptor[0]);
                                if (segmentId != -1) {
                                    entryId = findAncestor(segmentId, "[L", new FieldDescriptor[0]);
                                }
                            }
                            entryId = findAncestor(entryId, clsData.getClassName().substring(0, lastDollar), new FieldDescriptor[0]);
                            if (entryId != -1) {
                                BaseTreeModel entryModel = reader.getTreeModel(reader.getEntryAt(entryId), false);
                                visitedIds.add(entryModel.getObjectId());
                                ReferenceType referenceType = !isValueField(field.getName()) ? ReferenceType.MAP_KEY : ReferenceType.MAP_VALUE;
                                return new ObjectReference(referenceType, entryModel.getClassData().getClassId(), 0L, 0, entryModel);
                            }
                        } else {
                            // Search for the HashMap$TreeNode that references the entry through "entry", then for the
                            // HashMap$TreeBin that references that tree node through "left" or "right", then for the
                            // table array and finally for the HashMap holding the table.
                            NodeMatch nodeMatch = findHolder(index, "java.util.HashMap$TreeNode", false, "entry");
                            if (nodeMatch != null) {
                                FieldDescriptor nodeLeftField = nodeMatch.node.findStaticField("left");
                                FieldDescriptor nodeRightField = nodeMatch.node.findStaticField("right");
                                if (nodeLeftField != null && nodeRightField != null) {
                                    entryId = findAncestor(nodeMatch.index, "java.util.HashMap$TreeBin", new FieldDescriptor[] { nodeLeftField, nodeRightField });
                                    if (entryId != -1) {
                                        nodeMatch = findHolder(entryId, "[L", false, null);
                                        if (nodeMatch != null) {
                                            nodeMatch = findHolder(nodeMatch.index, "java.util.HashMap", true, "table");
                                            if (nodeMatch != null) {
                                                BaseTreeModel entryModel = reader.getTreeModel(reader.getEntryAt(nodeMatch.index), false);
                                                visitedIds.add(entryModel.getObjectId());
                                                ReferenceType referenceType = isValueField(field.getName()) ? ReferenceType.MAP_VALUE : ReferenceType.MAP_KEY;
                                                return new ObjectReference(referenceType, entryModel.getClassData().getClassId(), 0L, 0, entryModel);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Attempt to resolve all references in the references set using the {@link #resolveEntry} method.
     * @param references a set of object references
     */
    public void resolveAll(Set<ObjectReference> references) throws IOException {
        Set<ObjectReference> containers = new HashSet<ObjectReference>();
        for (Iterator<ObjectReference> iterator = references.iterator(); iterator.hasNext(); ) {
            ObjectReference reference = iterator.next();
            if (reference.getTarget() != null) {
                // Only linked list nodes are resolved here, because buildTreeModel is false.
                ObjectReference element = resolveEntry(reference, (int) reference.getTarget().getIndex(), false);
                if (element != null) {
                    // Each reference that resolves to its collection is replaced by the collection
                    // reference. Several references to one collection collapse through set
                    // equality.
                    iterator.remove();
                    containers.add(element);
                }
            }
        }
        references.addAll(containers);
    }

    /**
     * Returns the first holder found, following only one chain. At each step the last holder
     * referencing the current object through one of the given fields becomes the next object to
     * climb from. -1 means no holder was found, or the chain ended without one.
     */
    private int findAncestor(int index, String className, FieldDescriptor... fieldDescriptors) throws IOException {
        // We lazily traverse incoming references and stop as soon as the desired target object can be reached.
        NodeAnnotation foundIds = new ArrayIntSequence();
        final boolean[] found = new boolean[1];
        final boolean[] skip = new boolean[1];
        final boolean isArray = className.equals("[L");
        // If a holder references the current object again through a listed field, the walk can
        // cycle forever when the next links form a loop and no matching class is met.
        while (index != -1) {
            foundIds.clear();
            IntIterator iterator = reader.getItemAt(index, true);
            while (iterator.hasNext()) {
                int item = iterator.next();
                if (HeapAnalysis.getIndex(item)) {
                    foundIds.add(item);
                }
            }
            final long target = index;
            index = -1;
            for (IntIterator it = foundIds.iterator(); it.hasNext(); ) {
                int refIndex = it.next();
                skip[0] = false;
                reader.forEachReference(refIndex, new RecordVisitor() {
                    List<FieldDescriptor> fields;

                    @Override
                    public boolean visitEntry(RecordEntry entry) throws IOException {
                        if (entry.getKind() == RecordKind.OBJECT_ARRAY && isArray) {
                            found[0] = true;
                            return false;
                        } else if (entry.getKind() != RecordKind.CLASS && entry.getObject() != null && entry.getObject().isSubclassOf(className)) {
                            found[0] = true;
                            return false;
                        } else if (fieldDescriptors.length > 0 && entry.getKind() == RecordKind.INSTANCE && entry.getObject() != null) {
                            fields = entry.getObject().getAllFields();
                            return true;
                        } else {
                            return false;
                        }
                    }

                    @Override
                    public boolean visitRef(int targetId, int index, boolean isMirrorField) throws IOException {
                        if (targetId == target) {
                            for (FieldDescriptor fieldDescriptor : fieldDescriptors) {
                                // Fields are compared as descriptors, not by name, so only the
                                // exact declared field matches.
                                if (fields.get(index).equals(fieldDescriptor)) {
                                    skip[0] = true;
                                    return false;
                                }
                            }
                        }
                        return true;
                    }
                });

                if (found[0]) {
                    return refIndex;
                } else if (skip[0]) {
                    index = refIndex;
                }
            }
        }
        return -1;
    }

    private static class NodeMatch {
        int index;
        ClassData node;

        private NodeMatch(int index, ClassData node) {
            this.index = index;
            this.node = node;
        }
    }

    /*
     * Find the object that holds a reference to the given entry, provided that the reference pointing to the entry uses
     * the given field name.
     * @param index the entry index
     * @param className the class name, or "[L" for an object array
     * @param subclasses true to match subclasses as well, false to match the class name only exactly
     * @param fieldName the name of the field, or null for any field
     * @return the index as well as the class of the holding object
     */
    private NodeMatch findHolder(int index, final String className, final boolean subclasses, final String fieldName) throws IOException {
        if (index != -1) {
            final ClassData[] found = new ClassData[1];
            RecordVisitor visitor = new RecordVisitor() {
                List<FieldDescriptor> fields;
                ClassData node;

                @Override
                public boolean visitEntry(RecordEntry entry) throws IOException {
                    if (entry.getKind() == RecordKind.INSTANCE && entry.getObject() != null && matchesClass(entry.getObject(), className, subclasses)) {
                        node = entry.getObject();
                        fields = entry.getObject().getAllFields();
                        return true;
                    } else if (className.equals("[L") && entry.getKind() == RecordKind.OBJECT_ARRAY) {
                        node = entry.getObject();
                        return true;
                    } else {
                        return false;
                    }
                }

                @Override
                public boolean visitRef(int targetId, int fieldIndex, boolean isMirrorField) throws IOException {
                    // fields is only null when an object array is matched, which the visitEntry
                    // code only allows together with fieldName null. In that case the name check
                    // is skipped.
                    if (targetId == index && (fieldName == null || fields.get(fieldIndex).getName().equals(fieldName))) {
                        found[0] = node;
                        return false;
                    } else {
                        return true;
                    }
                }
            };

            // Incoming references are scanned in iterator order, and the first holder that matches
            // is returned.
            IntIterator iterator = reader.getItemAt(index, true);
            while (iterator.hasNext()) {
                int refIndex = iterator.next();
                if (HeapAnalysis.getIndex(refIndex)) {
                    reader.forEachReference(refIndex, visitor);
                    if (found[0] != null) {
                        return new NodeMatch(refIndex, found[0]);
                    }
                }
            }
        }

        return null;
    }

    private boolean matchesClass(ClassData clsData, String className, boolean subclasses) {
        if (clsData == null) {
            return false;
        } else if (subclasses) {
            return clsData.isSubclassOf(className);
        } else {
            return className.equals(clsData.getClassName());
        }
    }

    private FieldDescriptor getFieldByClassSet(AggregateKey key, Set<String> classNames, String... fieldNames) {
        if (key.getType() == ReferenceType.INSTANCE_FIELD) {
            ClassData definingClassDesc = key.getDefiningClassDesc(reader.getItems());
            ClassData clsData = (ClassData) reader.getItems().get(key.getId());
            if (definingClassDesc != null && clsData != null && classNames.contains(definingClassDesc.getClassName())) {
                FieldDescriptor result = getFieldByName(key, clsData, fieldNames);
                if (result != null) {
                    return result;
                }
            }
        }

        return null;
    }

    /*
     * Return the <code>FieldDescriptor</code> for the given key if the key is an instance field reference whose defining
     * class matches the given class name and whose field has one of the given names.
     * @param key the reference key
     * @param className the class name
     * @param prefix true to match only against the prefix of the class name, not the entire name
     * @param fieldNames the field names to match
     * @return a <code>FieldDescriptor</code> or <code>null</code>
     */
    private FieldDescriptor getFieldOfClass(AggregateKey key, String className, boolean prefix, String... fieldNames) {
        if (key.getType() == ReferenceType.INSTANCE_FIELD) {
            ClassData definingClassDesc = key.getDefiningClassDesc(reader.getItems());
            ClassData clsData = (ClassData) reader.getItems().get(key.getId());
            if (definingClassDesc != null && clsData != null) {
                String foundClassName = definingClassDesc.getClassName();
                if (prefix && foundClassName.startsWith(className) || !prefix && foundClassName.equals(className)) {
                    FieldDescriptor result = getFieldByName(key, clsData, fieldNames);
                    if (result != null) {
                        return result;
                    }
                }
            }
        }

        return null;
    }

    private static FieldDescriptor getFieldByName(AggregateKey key, ClassData clsData, String... fieldNames) {
        List<FieldDescriptor> fields = clsData.getAllFields();
        // An out-of-range field index gives null instead of an exception.
        if (key.getFieldIndex() >= 0 && key.getFieldIndex() < fields.size()) {
            FieldDescriptor result = fields.get(key.getFieldIndex());
            for (String fieldName : fieldNames) {
                if (result.getName().equals(fieldName)) {
                    return result;
                }
            }
        }
        return null;
    }

    /*
     * Replace references through linked list entries by a single reference to the linked list that follows them.
     */
    public List<ObjectReference> dedupeEntries(List<ObjectReference> references) {
        List<ObjectReference> result = new ArrayList<ObjectReference>();

        // Assumes references come in path order: after a reference through a linked list node, the
        // following node references are dropped up to the LinkedList itself, which is emitted as
        // one content reference.
        boolean breakObtained = false;
        for (ObjectReference reference : references) {
            // Every reference must have a target; a null target would fail here.
            ClassData clsData = reference.getTarget().getClassData();
            if (breakObtained && clsData.isSubclassOf(CollectionTraverser.LINKED_LIST_CLASS)) {
                result.add(new ObjectReference(ReferenceType.COLLECTION_CONTENT, clsData.getClassId(), 0L, 0, reference.getTarget()));
                breakObtained = false;
            } else if (linkedListElement(reference.getKey()) != null) {
                breakObtained = true;
            } else if (!breakObtained) {
                result.add(reference);
            }
        }

        return result;
    }

    /**
     * Wraps a visitor so that only map keys reach it. Used for sets that are backed by a map.
     */
    private static class FilteredVisitor implements Visitor {

        private final Visitor delegate;

        public FilteredVisitor(Visitor delegate) {
            this.delegate = delegate;
        }

        @Override
        public void visit(int refIndex, boolean isKey) throws IOException {
            if (isKey) {
                // Keys are forwarded with isKey false, so callers see set elements exactly like
                // list elements; values are dropped.
                delegate.visit(refIndex, false);
            }
        }
    }
}
