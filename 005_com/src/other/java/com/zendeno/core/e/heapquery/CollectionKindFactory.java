/*
 * Recognises well-known JDK collection classes in a heap snapshot and works in two directions.
 * Going forward, walkReferences, findCollectionRefs and visitCollection read a collection's
 * internal fields (backing arrays, node chains, tree links) and hand each element, key or value to
 * a ReferenceVisitor together with a key flag. Going backward, resolveOwner, resolveAll and
 * mergeLinkedListNodes climb referrer chains from an entry or node up to the collection instance
 * that owns it. Every field lookup goes by field name, so each walker tries several known layouts
 * and uses the first field that is present. resolveOwner records each owner it finds in the shared
 * seen set, and walkReferences checks an object's class id against that set when its checkSeen
 * flag is set.
 */
package com.zendeno.core.e.heapquery;

import com.zendeno.core.engine.HeapAnalysis;
import com.zendeno.core.engine.ObjectPage;
import com.zendeno.core.aggregation.RefKey;
import com.zendeno.core.index.EdgeVisitor;
import com.zendeno.core.engine.index.HeapRecord;
import com.zendeno.core.engine.util.IntStack;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.FieldDescriptor;
import com.zendeno.core.model.HeapEntry;
import com.zendeno.core.model.HeapItem;
import com.zendeno.core.model.HeapObjectType;
import com.zendeno.core.model.ReferenceType;
import com.zendeno.core.request.params.ObjectIdFlagsMessage;
import com.zendeno.core.response.failure.Describable;
import com.zendeno.core.util.collections2.IntIterator;
import com.zendeno.core.util.collections.lists.IntArrayList;
import com.zendeno.core.util.collections.lists.IntList;
import com.zendeno.core.util.collections.sets.IntHashSet;
import com.zendeno.core.util.collections.sets.IntSet;
import com.zendeno.core.util.collections.sets.LongHashSet;
import com.zendeno.core.util.collections.sets.LongSeries;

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
 * One instance serves one HeapAnalysis. Its seen set and initialized flag persist across all calls
 * on that instance.
 */
public class CollectionKindFactory {
    private static final String LINKED_LIST_CLASS = "java.util.LinkedList";
    private static final String TREE_MAP_CLASS = "java.util.TreeMap";
    private static final String TREE_MAP_ENTRY_CLASS = "java.util.TreeMap$Entry";
    private static final String CONCURRENT_HASH_MAP_CLASS = "java.util.concurrent.ConcurrentHashMap";
    private static final String CONCURRENT_TREE_NODE_CLASS = "java.util.concurrent.ConcurrentHashMap$TreeNode";
    private static final String CONCURRENT_TREE_BIN_CLASS = "java.util.concurrent.ConcurrentHashMap$TreeBin";
    private static final String CONCURRENT_HASH_ENTRY_CLASS = "java.util.concurrent.ConcurrentHashMap$HashEntry";
    private static final String WEAK_HASH_MAP_ENTRY_CLASS = "java.util.WeakHashMap$Entry";
    private static final String PROPERTIES_CLASS = "java.util.Properties";
    /**
     * Map classes that keep their entries in a hash table. Each one maps to HASH_MAP in
     * KIND_BY_CLASS, and visitKnownCollection walks it through visitMapTable.
     */
    private static final Set<String> MAP_CLASSES;
    /**
     * Classes that may declare an entry's key or value field. resolveOwner accepts a field
     * reference only when the field's defining class is named here; WeakHashMap entries are
     * matched separately.
     */
    private static final Set<String> ENTRY_CLASSES;
    private static final Set<String> TREE_MAP_CLASSES;
    /**
     * Exact class name to kind. kindOf looks names up along the superclass chain, so a subclass
     * inherits the kind of its nearest listed ancestor.
     */
    private static final Map<String, ClassInfo.CollectionKind> KIND_BY_CLASS;
    private final HeapAnalysis snapshot;
    /**
     * Holds the heap positions of owners returned by resolveOwner. walkReferences tests an
     * object's class id against this set to decide whether to try superclasses.
     */
    private final LongSeries seen = new LongHashSet();
    /**
     * Set on the first initialize call, so the superclass rewiring runs at most once per instance.
     */
    private boolean initialized;
    private static final String ROOT_FIELD_NAME = "root";
    private static final String VALUE_FIELD_NAME = "value";
    private static final String KEY_FIELD_NAME = "key";
    private static final String VAL_FIELD_NAME = "val";
    private static final String REFERENT_FIELD_NAME = "referent";
    /**
     * Candidate names for the key or value field of a map entry, used by resolveOwner when
     * matching a field reference.
     */
    private static final String[] KEY_VALUE_FIELDS;
    /**
     * The order is significant: visitLinkedList picks the list layout by index 0, 1 or 2 of this
     * array.
     */
    private static final String[] LIST_HEAD_FIELDS;
    /**
     * The order is significant: visitMapTable gives table precedence over elementData, and both
     * over segments.
     */
    private static final String[] ARRAY_FIELDS;

    static {
        MAP_CLASSES = new HashSet<>(Arrays.asList("java.util.HashMap", "java.util.Hashtable", "java.util.LinkedHashMap", "java.util.Properties", "java.util.WeakHashMap", "java.util.concurrent.ConcurrentHashMap"));
        ENTRY_CLASSES = new HashSet<>(Arrays.asList("java.util.HashMap$Node", "java.util.HashMap$TreeNode", "java.util.HashMap$Entry", "java.util.Hashtable$Entry", "java.util.LinkedHashMap$Entry", "java.util.TreeMap$Entry", "java.util.MapEntry", "java.util.concurrent.ConcurrentHashMap$TreeNode", "java.util.concurrent.ConcurrentHashMap$Node", "java.util.concurrent.ConcurrentHashMap$HashEntry"));
        TREE_MAP_CLASSES = Collections.singleton(TREE_MAP_CLASS);
        KIND_BY_CLASS = new HashMap<>();

        // TREE_MAP_CLASSES and LinkedList are added after the map names. The three groups share no
        // class name, so no entry is overwritten.
        MAP_CLASSES.forEach(c -> KIND_BY_CLASS.put(c, ClassInfo.CollectionKind.HASH_MAP));
        TREE_MAP_CLASSES.forEach(c -> KIND_BY_CLASS.put(c, ClassInfo.CollectionKind.TREE_MAP));
        KIND_BY_CLASS.put(LINKED_LIST_CLASS, ClassInfo.CollectionKind.LINKED_LIST);
        KEY_VALUE_FIELDS = new String[]{KEY_FIELD_NAME, VALUE_FIELD_NAME, VAL_FIELD_NAME};
        LIST_HEAD_FIELDS = new String[]{"header", "first", "voidLink"};
        ARRAY_FIELDS = new String[]{"table", "elementData", "segments"};
    }

    /**
     * Combines a ReferenceVisitor with a gate. visitCollection first calls accept with placeholder
     * key and value descriptors, and walks the collection only when accept returns true.
     */
    public interface PairFilter extends ReferenceVisitor {
        boolean accept(Describable first, Describable second);
    }

    /**
     * Result of readEntryIndices. A value of -1 means the field was not found. hasKeyValue becomes
     * true once any reference edge of a non-bin entry has been seen.
     */
    private static class EntryIndices {
        int keyIndex = -1;
        int valueIndex = -1;
        int nextIndex = -1;
        boolean hasKeyValue = false;
    }

    public CollectionKindFactory(HeapAnalysis snapshot) {
        this.snapshot = snapshot;
    }

    /**
     * Walks from klass towards the root of its class chain and returns the first kind found. For
     * example, a class extending java.util.HashMap has no entry of its own, so its superclass
     * resolves it to HASH_MAP. A null klass, or a chain with no listed class, gives NONE.
     */
    public static ClassInfo.CollectionKind kindOf(ClassInfo klass) {
        for (ClassInfo current = klass; current != null; current = current.getSuperClass()) {
            ClassInfo.CollectionKind kind = KIND_BY_CLASS.get(current.getClassName());
            if (kind != null) {
                return kind;
            }
        }
        return ClassInfo.CollectionKind.NONE;
    }

    /**
     * Returns the referenced heap index for one named field, or -1 when no reference edge has that
     * name.
     */
    private int findFieldIndex(int objectIndex, String fieldName) throws IOException {
        return readFieldIndices(objectIndex, fieldName)[0];
    }

    /**
     * Scans every class in the snapshot for the HashMap and ConcurrentHashMap node classes, then
     * collapses their superclass chains. The method is synchronized, and the flag is set before
     * the scan, so concurrent or repeated calls do the work only once.
     */
    public synchronized void initialize() {
        if (this.initialized) {
            return;
        }
        this.initialized = true;
        ClassInfo hashMapEntry = null;
        ClassInfo hashMapTreeNode = null;
        ClassInfo linkedHashMapNode = null;
        ClassInfo concurrentHashMapNode = null;
        ClassInfo concurrentHashMapTreeNode = null;
        ClassInfo concurrentHashMapTreeBin = null;

        // If a class name occurs more than once in the store, the last one scanned is the one
        // used.
        for (ClassInfo klass : this.snapshot.getClassStore().getAllClasses()) {
            String className = klass.getClassName();

            if ("java.util.HashMap$Node".equals(className)) {
                hashMapEntry = klass;
            } else if ("java.util.HashMap$TreeNode".equals(className)) {
                hashMapTreeNode = klass;
            } else if ("java.util.LinkedHashMap$Entry".equals(className)) {
                linkedHashMapNode = klass;
            } else if ("java.util.concurrent.ConcurrentHashMap$Node".equals(className)) {
                concurrentHashMapNode = klass;
            } else if ("java.util.concurrent.ConcurrentHashMap$TreeNode".equals(className)) {
                concurrentHashMapTreeNode = klass;
            } else if ("java.util.concurrent.ConcurrentHashMap$TreeBin".equals(className)) {
                concurrentHashMapTreeBin = klass;
            }
        }

        // For the HashMap family, HashMap$Node is the head, TreeNode the target and
        // LinkedHashMap$Entry the terminator. Either call does nothing when its head or target
        // class is absent from the snapshot.
        unlinkFromChain(hashMapEntry, hashMapTreeNode, linkedHashMapNode);
        unlinkFromChain(concurrentHashMapNode, concurrentHashMapTreeNode, concurrentHashMapTreeBin);
    }

    /**
     * Makes head the direct superclass of target, and then of terminator, but only when head is
     * already somewhere among their ancestors. The terminator is rewritten only if the target was;
     * a class that does not descend from head is left untouched.
     */
    protected static void unlinkFromChain(ClassInfo head, ClassInfo target, ClassInfo terminator) {
        if (head == null || target == null) {
            return;
        }
        boolean found = false;

        // check if head is ancestor of target
        for (ClassInfo current = target.getSuperClass(); current != null; current = current.getSuperClass()) {
            if (current == head) {
                // Rewriting the superclass id to head's id drops the classes in between from the
                // chain. For example, the chain TreeNode, LinkedHashMap$Entry, HashMap$Node
                // becomes TreeNode, HashMap$Node. When head is already the direct superclass,
                // nothing changes.
                target.setSuperClassId(head.getClassId());
                found = true;
                break;
            }
        }
        if (!found || terminator == null) {
            return;
        }
        for (ClassInfo current = terminator.getSuperClass(); current != null; current = current.getSuperClass()) {
            if (current == head) {
                terminator.setSuperClassId(head.getClassId());
                return;
            }
        }
    }

    /**
     * Receives one referenced heap index at a time. isKey tells a map key apart from a value or
     * list element.
     */
    public interface ReferenceVisitor {
        void visit(int referenceIndex, boolean isKey) throws IOException;
    }

    /**
     * Reports the contents of the object at objectIndex. For an instance, its class is tried, and
     * then, only when superclasses are allowed, each ancestor up to but not including
     * java.lang.Object, until one names a collection this class can walk.
     */
    public void walkReferences(int objectIndex, boolean checkSeen, ReferenceVisitor visitor) throws IOException {
        HeapRecord entry = this.snapshot.readHeapItem(objectIndex);
        if (entry.getType() == HeapObjectType.INSTANCE) {
            ClassInfo objectClass = entry.getObject();
            // superclasses are only tried when checkSeen is set and the class id is in the seen set
            boolean walkSuperClasses = checkSeen && this.seen.contains(objectClass.getClassId());
            while (objectClass != null) {
                if (objectClass.getClassName().equals("java.lang.Object")) {
                    break;
                }
                // The first class that visitKnownCollection handles ends the walk, so the contents
                // are never reported twice through two ancestors.
                if (visitKnownCollection(objectIndex, objectClass.getClassName(), visitor)) {
                    break;
                }
                if (!walkSuperClasses) {
                    break;
                }
                objectClass = objectClass.getSuperClass();
            }
        } else if (entry.getType() == HeapObjectType.OBJECT_ARRAY) {
            // Every element of an object array is reported as a non-key. Other record types, such
            // as classes and primitive arrays, report nothing.
            visitObjectArray(objectIndex, visitor);
        }
    }

    /**
     * Returns true once className names a handled collection, even if its internal fields turn out
     * to be missing. It returns false only for unknown names, which lets walkReferences move on to
     * a superclass.
     */
    private boolean visitKnownCollection(int objectIndex, String className, final ReferenceVisitor visitor) throws IOException {
        if (!className.equals("java.util.ArrayList") && !className.equals("java.util.Vector")) {
            if (className.equals(LINKED_LIST_CLASS)) {
                visitLinkedList(objectIndex, visitor);
                return true;
            } else if (className.equals(TREE_MAP_CLASS)) {
                visitTreeMap(objectIndex, visitor);
                return true;
            } else if (!className.equals("java.util.HashSet") && !className.equals("java.util.LinkedHashSet")) {

                if (className.equals("java.util.TreeSet")) {
                    // A TreeSet stores its elements as the keys of its backing map.
                    // ValueOnlyVisitor therefore passes each key on as a non-key element and drops
                    // the map's values.
                    int mapIndex = findFirstIndex(objectIndex, "m", "backingMap");
                    visitTreeMap(mapIndex, new ValueOnlyVisitor(visitor));
                    return true;

                }

                if (MAP_CLASSES.contains(className)) {
                    // For Properties, the walk moves to the object held in its map field when that
                    // field exists; otherwise the Properties object's own table is used.
                    if (className.equals("java.util.Properties")) {
                        int mapIndex = findFieldIndex(objectIndex, "map");
                        if (mapIndex != -1) {
                            objectIndex = mapIndex;
                        }
                    }
                    visitMapTable(objectIndex, visitor);
                    return true;
                }
                return false;
            } else {
                // HashSet and LinkedHashSet hold their elements as keys of an inner map, so that
                // map is walked with key-to-element translation.
                int mapIndex = findFirstIndex(objectIndex, "map", "backingMap");
                visitMapTable(mapIndex, new ValueOnlyVisitor(visitor));
                return true;
            }
        } else {
            // ArrayList uses elementData and Vector may use either field. elementData is preferred
            // when both fields exist.
            objectIndex = findFirstIndex(objectIndex, "elementData", "array");
            visitObjectArray(objectIndex, visitor);
            return true;
        }
    }

    private static boolean isValueName(String fieldName) {
        return fieldName.equals(VALUE_FIELD_NAME) || fieldName.equals(VAL_FIELD_NAME);
    }

    /**
     * referent counts as a key name because WeakHashMap entries keep their key as the reference's
     * referent.
     */
    private static boolean isKeyName(String fieldName) {
        return fieldName.equals(KEY_FIELD_NAME) || fieldName.equals(REFERENT_FIELD_NAME);
    }

    /**
     * Collects the key, value and next references of one hash-table entry in a single pass over
     * its reference edges. Fields whose names are not recognised only set hasKeyValue.
     */
    private EntryIndices readEntryIndices(int objectIndex) throws IOException {
        final EntryIndices indices = new EntryIndices();
        this.snapshot.forEachReference(objectIndex, new EdgeVisitor() {
            ArrayList<FieldDescriptor> fields;

            private boolean treeBin;

            @Override
            public boolean onEntry(HeapRecord entry) throws IOException {
                if (entry.getObject() != null) {
                    this.fields = entry.getObject().getAllFields();
                    // A tree bin has no key or value of its own. Only its first field is kept, and
                    // it is stored as nextIndex so that the bucket chain continues into the bin's
                    // nodes.
                    if (entry.getObject().getClassName().equals("java.util.HashMap$TreeBin") || entry.getObject().getClassName().equals("java.util.concurrent.ConcurrentHashMap$TreeBin")) {
                        this.treeBin = true;
                    }
                }
                // Returning false skips all edges when the record has no field list to name them.
                return (this.fields != null);
            }

            @Override
            public boolean onEdge(int target, int fieldIndex, boolean b) throws IOException {
                String fieldName = this.fields.get(fieldIndex).getName();
                if (this.treeBin) {
                    if (fieldName.equals("first")) {
                        indices.nextIndex = target;
                    }
                } else {
                    // This is set for any edge, even one with an unrecognised name. A non-bin
                    // entry with at least one reference is therefore reported, with -1 for any key
                    // or value not found.
                    indices.hasKeyValue = true;
                    if (CollectionKindFactory.isKeyName(fieldName)) {
                        indices.keyIndex = target;
                    } else if (CollectionKindFactory.isValueName(fieldName)) {
                        indices.valueIndex = target;
                    } else if (fieldName.equals("next")) {
                        indices.nextIndex = target;
                    }
                }

                return true;
            }
        });
        return indices;
    }

    /**
     * Returns an array parallel to names, holding the referenced heap index for each name, or -1.
     * For example, names m and backingMap on an object that only has backingMap give [-1, index].
     * If two fields share a name, the edge visited last wins.
     */
    private int[] readFieldIndices(final int objectIndex, final String... names) throws IOException {
        final int[] indices = new int[names.length];
        Arrays.fill(indices, -1);
        this.snapshot.forEachReference(objectIndex, new EdgeVisitor() {
            ArrayList<FieldDescriptor> fields;

            @Override
            public boolean onEntry(HeapRecord entry) throws IOException {
                this.fields = entry.getObject().getAllFields();
                return (this.fields != null);
            }

            @Override
            public boolean onEdge(int target, int fieldIndex, boolean b) throws IOException {
                String fieldName = this.fields.get(fieldIndex).getName();
                for (int i = 0; i < names.length; i++) {
                    if (names[i].equals(fieldName)) {
                        indices[i] = target;
                    }
                }
                return true;
            }
        });
        return indices;
    }

    /**
     * Every reference edge of the array counts as one element, and each is reported as a non-key.
     */
    private void visitObjectArray(int objectIndex, final ReferenceVisitor visitor) throws IOException {
        this.snapshot.forEachReference(objectIndex, new EdgeVisitor() {
            @Override
            public boolean onEdge(int target, int fieldIndex, boolean b) throws IOException {
                visitor.visit(target, false);
                return true;
            }
        });
    }

    /**
     * Chooses the list layout from whichever head field exists, in the order header, first,
     * voidLink, and walks the node chain, reporting each node's payload as a non-key.
     */
    private void visitLinkedList(final int objectIndex, final ReferenceVisitor visitor) throws IOException {
        int[] params = readFieldIndices(objectIndex, LIST_HEAD_FIELDS);
        if (params[0] != -1) {
            // In the header layout the header is a sentinel of a circular list. Walking starts at
            // header.next and stops when the chain returns to the header, so the sentinel's own
            // payload is never reported.
            for (int current = findFieldIndex(params[0], "next"); current != params[0]; ) {
                int[] node = readFieldIndices(current, "element", "next");
                visitor.visit(node[0], false);
                current = node[1];
            }

        } else if (params[1] != -1) {
            // In the first layout the list is null-terminated. The walk stops when a node has no
            // next reference, at which point readFieldIndices yields -1.
            for (int current = params[1]; current != -1; ) {
                int[] node = readFieldIndices(current, "item", "next");
                visitor.visit(node[0], false);
                current = node[1];
            }
        } else if (params[2] != -1) {
            // The voidLink layout is also a circular list around a sentinel. Its payload is held
            // in a data field.
            for (int current = findFieldIndex(params[2], "next"); current != params[2]; ) {
                int[] node = readFieldIndices(current, "data", "next");
                visitor.visit(node[0], false);
                current = node[1];
            }
        }
    }

    /**
     * Locates the bucket array and walks it. table and elementData are used directly, and the
     * segments case walks one table per segment.
     */
    private void visitMapTable(final int objectIndex, final ReferenceVisitor visitor) throws IOException {
        int[] indices = readFieldIndices(objectIndex, ARRAY_FIELDS);
        int table;
        if (indices[0] != -1) {
            table = indices[0];
            visitTreeBins(visitor, table);
        } else if (indices[1] != -1) {
            table = indices[1];
            visitTreeBins(visitor, table);
        } else if (indices[2] != -1) {
            // Each element of the segments array holds its own table, which is walked in turn, so
            // buckets are reported segment by segment.
            this.snapshot.forEachReference(indices[2], new EdgeVisitor() {
                @Override
                public boolean onEdge(int referenceIndex, int fieldIndex, boolean edgeFlag) throws IOException {
                    int table = CollectionKindFactory.this.findFieldIndex(referenceIndex, "table");
                    visitTreeBins(visitor, table);

                    return true;
                }
            });
        }
    }


    /**
     * Walks every bucket of the table, following each entry's next reference and reporting the key
     * (isKey true) and then the value for each entry. Empty bucket slots produce no edge, so they
     * report nothing.
     */
    private void visitTreeBins(final ReferenceVisitor visitor, int tableIndex) throws IOException {
        this.snapshot.forEachReference(tableIndex, new EdgeVisitor() {
            IntSet visited = new IntHashSet();

            @Override
            public boolean onEdge(int referenceIndex, int fieldIndex, boolean edgeFlag) throws IOException {
                int entry = referenceIndex;
                // The visited set is cleared for each bucket and stops a chain that loops back on
                // itself. For example, the chain A, B, A visits A and B, and then add(A) returns
                // false.
                this.visited.clear();
                for (; entry != -1 && this.visited.add(entry); ) {
                    EntryIndices indices = CollectionKindFactory.this.readEntryIndices(entry);
                    // Tree bins leave hasKeyValue false, so they are skipped here while their
                    // first node continues the chain.
                    if (indices.hasKeyValue) {
                        visitor.visit(indices.keyIndex, true);
                        visitor.visit(indices.valueIndex, false);
                    }
                    entry = indices.nextIndex;
                }
                return true;
            }
        });
    }

    /**
     * Depth-first walk of a red-black tree from the root field, using an explicit stack rather
     * than recursion. A map without a root reference reports nothing.
     */
    private void visitTreeMap(final int objectIndex, final ReferenceVisitor visitor) throws IOException {
        boolean treeMapNode = false;
        IntStack stack = new IntStack();
        int params = findFieldIndex(objectIndex, "root");
        if (params != -1) {
            stack.push(params);
            // The node layout is decided from the root's class alone and applied to every node
            // popped afterwards.
            treeMapNode = this.snapshot.readHeapItem(params).getObject().getClassName().equals("java.util.TreeMap$Node");
        }

        while (!stack.isEmpty()) {
            int current = stack.pop();
            if (treeMapNode) {

                // In this layout each node holds arrays of keys and values. Every element of the
                // keys array is reported as a key, and every element of the values array as a
                // value.
                int[] children = readFieldIndices(current, "keys", "values", "left", "right");
                this.snapshot.forEachReference(children[0], new EdgeVisitor() {
                    @Override
                    public boolean onEdge(int referenceIndex, int fieldIndex, boolean edgeFlag) throws IOException {
                        visitor.visit(referenceIndex, true);
                        return true;
                    }
                });
                this.snapshot.forEachReference(children[1], new EdgeVisitor() {
                    @Override
                    public boolean onEdge(int referenceIndex, int fieldIndex, boolean edgeFlag) throws IOException {
                        visitor.visit(referenceIndex, false);
                        return true;
                    }
                });
                // Left is pushed before right, so the right subtree is popped and reported first.
                // The visiting order is not the map's key order.
                if (children[2] != -1) {
                    stack.push(children[2]);
                }
                if (children[3] != -1) {
                    stack.push(children[3]);
                }
            } else {
                int[] children = readFieldIndices(current, "key", "value", "left", "right");
                visitor.visit(children[0], true);
                visitor.visit(children[1], false);
                if (children[2] != -1) {
                    stack.push(children[2]);
                }
                if (children[3] != -1) {
                    stack.push(children[3]);
                }
            }
        }
    }

    /**
     * Returns the index for the first name, in argument order, that has a reference, whatever
     * order the fields are visited in. It returns -1 if none has one.
     */
    private int findFirstIndex(int objectIndex, String... names) throws IOException {
        for (int index : readFieldIndices(objectIndex, names)) {
            if (index != -1) {
                return index;
            }
        }

        return -1;
    }


    /**
     * Builds a result page of the keys and/or values held by the requested collection object.
     */
    public ObjectPage findCollectionRefs(final ObjectIdFlagsMessage request) throws IOException {
        ObjectPage result = this.snapshot.createResultSet(true);

        // checkSeen is false, so only the object's own class is tried and superclasses are never
        // consulted.
        walkReferences((int) request.getObjectId(), false, (target, isKey) -> {
            // Flag A selects keys and flag B selects values or elements. With both set everything
            // is added, and with neither the page stays empty.
            if ((request.isFlagA() && isKey) || (request.isFlagB() && !isKey)) {
                result.addPageFrom(this.snapshot.readHeapItem(target), target);
            }
        });
        return result;
    }

    /**
     * Matches a reference held in a node field named element, item or data, where the field is
     * defined by any class whose name starts with java.util.LinkedList$.
     */
    private FieldDescriptor findLinkedListValue(Describable info) {
        return findFieldByClassName(info, "java.util.LinkedList$", true, new String[]{"element", "item", "data"});
    }

    /**
     * Walks a collection of a known kind with filter as the visitor, but only if filter.accept
     * approves the placeholder descriptors. NONE and any other kind are ignored.
     */
    public void visitCollection(int objectId, ClassInfo.CollectionKind kind, PairFilter filter) throws IOException {
        switch (kind) {
            case HASH_MAP:
                // The RefKeys carry only a reference type, with zero ids, so accept can decide by
                // reference type alone before any heap reading is done.
                if (filter.accept(new RefKey(ReferenceType.MAP_KEY, 0L, 0L, 0), new RefKey(ReferenceType.MAP_VALUE, 0L, 0L, 0))) {
                    visitMapTable(objectId, filter);
                    break;
                }
                break;
            case LINKED_LIST:
                // A list has no keys, so null is passed in the key position.
                if (filter.accept(null, new RefKey(ReferenceType.COLLECTION_CONTENT, 0L, 0L, 0))) {
                    visitLinkedList(objectId, filter);
                    break;
                }
                break;
            case TREE_MAP:
                if (filter.accept(new RefKey(ReferenceType.MAP_KEY, 0L, 0L, 0), new RefKey(ReferenceType.MAP_VALUE, 0L, 0L, 0))) {
                    visitTreeMap(objectId, filter);
                    break;
                }
                break;
        }
    }

    /**
     * Maps a reference that points into a collection's internals back to the collection instance.
     * candidateIndex is the heap index of the entry or node from which referrers are climbed. It
     * returns a HeapEntry typed as collection content, map key or map value, or null when no owner
     * is found.
     */
    public HeapEntry resolveOwner(Describable describable, int candidateIndex, boolean includeTreeNodes) throws IOException {
        int index;
        FieldDescriptor valueEntry = findLinkedListValue(describable);
        // For a linked list node, the walk climbs back through objects that reference the current
        // node by their next field, until some referrer is a java.util.LinkedList or a subclass of
        // it.
        if (valueEntry != null) {
            FieldDescriptor nextRef = valueEntry.getDeclaringClass().findInstanceField("next");
            if (nextRef != null && (index = findAncestorIndex(candidateIndex, "java.util.LinkedList", new FieldDescriptor[]{nextRef})) != -1) {
                HeapItem item = this.snapshot.getHeapItem(this.snapshot.readHeapItem(index), false);
                // Each resolved owner's heap position is remembered in seen.
                this.seen.add(item.getPosition());
                return new HeapEntry(ReferenceType.COLLECTION_CONTENT, item.getObject().getClassId(), 0L, 0, item);
            }
        } else if (includeTreeNodes) {
            FieldDescriptor field;
            // The value of getEstimatedSize is used here as the class id of the entry object.
            ClassInfo candidateEntryClass = (ClassInfo) this.snapshot.getClassStore().findById(describable.getEstimatedSize());
            if (candidateEntryClass != null && candidateEntryClass.getClassName().equals("java.util.WeakHashMap$Entry")) {
                // WeakHashMap entries are matched on their own, without the defining-class check,
                // by the referent and value field names.
                field = matchFieldByName(describable, candidateEntryClass, "referent", "value");
            } else {
                field = findFieldByDefiner(describable, ENTRY_CLASSES, KEY_VALUE_FIELDS);
            }
            if (field != null && candidateEntryClass != null) {
                int p;
                HeapItem item;
                // The part of the class name before '$' names the outer collection. For example,
                // java.util.HashMap$Node gives java.util.HashMap. Without a '$', p is -1 and both
                // branches below are skipped.
                p = candidateEntryClass.getClassName().indexOf('$');
                if (candidateEntryClass.isSubclassOf("java.util.TreeMap$Entry")) {
                    FieldDescriptor left = candidateEntryClass.findField("left");
                    FieldDescriptor right = candidateEntryClass.findField("right");
                    // Tree entries are linked only through left and right. The climb passes up
                    // parent nodes by those fields until a TreeMap (or subclass) refers to one of
                    // them.
                    if (left != null && right != null && p > -1 && (index = findAncestorIndex(candidateIndex, candidateEntryClass.getClassName().substring(0, p), new FieldDescriptor[]{left, right})) != -1) {
                        item = this.snapshot.getHeapItem(this.snapshot.readHeapItem(index), false);
                        this.seen.add(item.getPosition());
                        // Only a field named value counts as a value here. Any other accepted
                        // name, including val, is reported as a key.
                        return new HeapEntry(field.getName().equals(VALUE_FIELD_NAME) ? ReferenceType.MAP_VALUE : ReferenceType.MAP_KEY, item.getObject().getClassId(), 0L, 0, item);
                    }

                } else {
                    FieldDescriptor next = candidateEntryClass.findField("next");

                    if (next != null && p > -1) {

                        index = candidateIndex;
                        // A ConcurrentHashMap tree node is first traced to the TreeBin that holds
                        // its chain, and the climb to the bucket array starts from that bin. If no
                        // bin is found, index becomes -1 and no owner is returned.
                        if ("java.util.concurrent.ConcurrentHashMap$TreeNode".equals(candidateEntryClass.getClassName())) {
                            index = findAncestorIndex(candidateIndex, "java.util.concurrent.ConcurrentHashMap$TreeBin", new FieldDescriptor[]{next});
                        }

                        // Climbs back along next links until any object array refers to the
                        // current entry. That array is taken as the bucket array.
                        int arrayIndex = findAncestorIndex(index, "[L", new FieldDescriptor[]{next});
                        if (arrayIndex != -1) {

                            if (candidateEntryClass.getClassName().equals("java.util.concurrent.ConcurrentHashMap$HashEntry")) {

                                // An empty field list means only direct referrers are examined and
                                // no chain is climbed. The lookup goes from the entry array to its
                                // Segment, and from the Segment to the segments array.
                                int segIndex = findAncestorIndex(arrayIndex, "java.util.concurrent.ConcurrentHashMap$Segment", new FieldDescriptor[0]);

                                if (segIndex != -1) {

                                    arrayIndex = findAncestorIndex(segIndex, "[L", new FieldDescriptor[0]);
                                }
                            }
                            // The owner must refer to the array directly and be an instance of the
                            // outer class or a subclass of it.
                            index = findAncestorIndex(arrayIndex, candidateEntryClass.getClassName().substring(0, p), new FieldDescriptor[0]);

                            if (index != -1) {

                                item = this.snapshot.getHeapItem(this.snapshot.readHeapItem(index), false);
                                this.seen.add(item.getPosition());
                                return new HeapEntry(isValueName(field.getName()) ? ReferenceType.MAP_VALUE : ReferenceType.MAP_KEY, item.getObject().getClassId(), 0L, 0, item);
                            }
                        } else {

                            // When no array refers to the chain, a HashMap$TreeNode whose entry
                            // field points at the entry is tried. From there the lookup climbs by
                            // left and right to a TreeBin, goes to the bucket array that holds the
                            // bin, and finally to the HashMap that holds that array in its table
                            // field.
                            Holder entryHolder = findHolder(index, "java.util.HashMap$TreeNode", false, "entry");

                            if (entryHolder != null) {

                                FieldDescriptor left = entryHolder.holder.findField("left");

                                FieldDescriptor right = entryHolder.holder.findField("right");

                                if (left != null && right != null) {

                                    int treeBinIndex = findAncestorIndex(entryHolder.index, "java.util.HashMap$TreeBin", new FieldDescriptor[]{left, right});

                                    if (treeBinIndex != -1) {

                                        Holder arrayHolder = findHolder(treeBinIndex, "[L", false, null);

                                        if (arrayHolder != null) {

                                            Holder tableHolder = findHolder(arrayHolder.index, "java.util.HashMap", true, "table");
                                            if (tableHolder != null) {

                                                item = this.snapshot.getHeapItem(this.snapshot.readHeapItem(tableHolder.index), false);
                                                this.seen.add(item.getPosition());
                                                return new HeapEntry(isValueName(field.getName()) ? ReferenceType.MAP_VALUE : ReferenceType.MAP_KEY, item.getObject().getClassId(), 0L, 0, item);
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
     * Replaces in place every entry whose target can be traced to its owning linked list. Entries
     * with no target, or with no owner found, stay in the set as they are.
     */
    public void resolveAll(Set<HeapEntry> entries) throws IOException {
        Set<HeapEntry> result = new HashSet<>();
        Iterator<HeapEntry> iter = entries.iterator();
        while (iter.hasNext()) {
            HeapEntry entry = iter.next();
            if (entry.getTarget() != null) {
                // The target's getRetainedSize value is used as the heap index from which
                // referrers are climbed.
                HeapEntry collectionInfo = resolveOwner(entry, (int) entry.getTarget().getRetainedSize(), false);
                if (collectionInfo != null) {
                    // Removing through the iterator avoids a ConcurrentModificationException.
                    // Owners are gathered separately and added only after the loop, so they are
                    // never passed to resolveOwner themselves.
                    iter.remove();
                    result.add(collectionInfo);
                }
            }
        }
        entries.addAll(result);
    }

    /**
     * Climbs referrers from startIndex, level by level, until a referrer is an instance of
     * className (or any object array when className is [L), and returns that referrer. A referrer
     * that is not a match lets the climb continue only when it references the current object
     * through one of definingFields. With no defining fields, only direct referrers are checked.
     */
    private int findAncestorIndex(int startIndex, String className, FieldDescriptor... definingFields) throws IOException {
        IntList worklist = new IntArrayList();
        boolean[] found = new boolean[1];
        boolean[] foundDefiner = new boolean[1];
        boolean isat = className.equals("[L");
        for (int currentIndex = startIndex; currentIndex != -1; ) {
            worklist.clear();
            IntIterator iter = this.snapshot.getReferrers(currentIndex, true);
            while (iter.hasNext()) {
                int referrer = iter.next();
                // Referrers that HeapAnalysis.isObjectId rejects are not examined.
                if (HeapAnalysis.isObjectId(referrer)) {
                    worklist.add(referrer);
                }
            }

            // currentIndex stays -1 unless some referrer continues the chain, which ends the loop
            // when the trail goes cold.
            int targetIndex = currentIndex;
            currentIndex = -1;
            iter = worklist.iterator();
            while (iter.hasNext()) {

                int referrer = iter.next();
                foundDefiner[0] = false;
                this.snapshot.forEachReference(referrer, new EdgeVisitor() {
                    List<FieldDescriptor> fields;

                    @Override
                    public boolean onEntry(HeapRecord entry) throws IOException {
                        if (entry.getType() == HeapObjectType.OBJECT_ARRAY && isat) {
                            found[0] = true;
                            return false;
                        }
                        // A non-matching instance has its edges read only when there are defining
                        // fields to test. Returning false from onEntry skips its edges entirely.
                        if (entry.getType() == HeapObjectType.CLASS || entry.getObject() == null || !entry.getObject().isSubclassOf(className)) {

                            if (definingFields.length > 0 && entry.getType() == HeapObjectType.INSTANCE && entry.getObject() != null) {

                                this.fields = entry.getObject().getAllFields();
                                return true;
                            }
                            return false;
                        }
                        found[0] = true;
                        return false;
                    }

                    @Override
                    public boolean onEdge(int referenceIndex, int fieldIndex, boolean edgeFlag) throws IOException {
                        // Only the edge pointing at the object one level down counts. A referrer
                        // that reaches it through any other field does not extend the chain.
                        if (referenceIndex == targetIndex) {
                            for (FieldDescriptor declared : definingFields) {
                                if (this.fields.get(fieldIndex).equals(declared)) {
                                    foundDefiner[0] = true;
                                    return false;
                                }
                            }
                        }
                        return true;
                    }
                });

                // A match returns at once, ahead of any later referrers at the same level.
                if ((found[0])) {

                    return referrer;
                }

                // When several referrers qualify, the last one checked becomes the next object to
                // climb from.
                if ((foundDefiner[0])) {
                    currentIndex = referrer;
                }
            }
        }

        return -1;
    }

    /**
     * A referrer found by findHolder: its heap index and its class.
     */
    private static class Holder {
        int index;
        ClassInfo holder;

        private Holder(int index, ClassInfo holder) {
            this.index = index;
            this.holder = holder;
        }
    }

    /**
     * Looks among the direct referrers of referenceIndex for one of the given class that
     * references it, through fieldName when one is given. With className [L, any object array
     * qualifies, and fieldName must then be null because array holders keep no field list. It
     * returns null for index -1 or when nothing matches.
     */
    private Holder findHolder(final int referenceIndex, final String className, final boolean isat, final String fieldName) throws IOException {
        if (referenceIndex != -1) {
            final ClassInfo[] found = new ClassInfo[1];

            EdgeVisitor v = new EdgeVisitor() {
                List<FieldDescriptor> fields;
                ClassInfo holder;

                @Override
                public boolean onEntry(HeapRecord entry) throws IOException {
                    // The class match is exact unless isat is set, in which case subclasses also
                    // match.
                    if (entry.getType() == HeapObjectType.INSTANCE && entry.getObject() != null && CollectionKindFactory.this.matchesClass(entry.getObject(), className, isat)) {

                        this.holder = entry.getObject();
                        this.fields = entry.getObject().getAllFields();
                        return true;
                    }

                    if (className.equals("[L") && entry.getType() == HeapObjectType.OBJECT_ARRAY) {

                        this.holder = entry.getObject();
                        return true;
                    }
                    return false;
                }

                @Override
                public boolean onEdge(int target, int fieldIndex, boolean b) throws IOException {
                    if (target == referenceIndex && (fieldName == null || this.fields.get(fieldIndex).getName().equals(fieldName))) {

                        found[0] = this.holder;
                        return false;
                    }
                    return true;
                }
            };

            // The same visitor is reused for every referrer. found is non-null only after an edge
            // matched, so the first matching referrer is returned.
            IntIterator iter = this.snapshot.getReferrers(referenceIndex, true);

            while (iter.hasNext()) {

                int referrer = iter.next();

                if (HeapAnalysis.isObjectId(referrer)) {

                    this.snapshot.forEachReference(referrer, v);
                    if (found[0] != null) {
                        return new Holder(referrer, found[0]);
                    }
                }
            }
        }

        return null;
    }

    /**
     * A null class never matches.
     */
    private boolean matchesClass(ClassInfo klass, String className, boolean isat) {
        if (klass == null) {
            return false;
        }
        if (isat) {
            return klass.isSubclassOf(className);
        }
        return className.equals(klass.getClassName());
    }

    /**
     * Returns the referenced field when the reference is an instance field whose defining class
     * name is in definingClassNames and whose field name is one of candidateNames. Otherwise it
     * returns null.
     */
    private FieldDescriptor findFieldByDefiner(Describable describable, Set<String> definingClassNames, String... candidateNames) {
        if (describable.getRenderer() == ReferenceType.INSTANCE_FIELD) {
            ClassInfo definingClass = describable.getDefiningClassDesc(this.snapshot.getObjectResolver());
            ClassInfo targetClass = (ClassInfo) this.snapshot.getClassStore().findById(describable.getEstimatedSize());
            if (definingClass != null && targetClass != null && definingClassNames.contains(definingClass.getClassName())) {
                FieldDescriptor result = matchFieldByName(describable, targetClass, candidateNames);
                if (result != null) {
                    return result;
                }
            }
        }

        return null;
    }

    /**
     * Like findFieldByDefiner, but the defining class is matched by name prefix when isat is set,
     * and by exact name otherwise.
     */
    private FieldDescriptor findFieldByClassName(Describable describable, String className, boolean isat, String... candidateNames) {
        if (describable.getRenderer() == ReferenceType.INSTANCE_FIELD) {
            ClassInfo definingClass = describable.getDefiningClassDesc(this.snapshot.getObjectResolver());
            ClassInfo targetClass = (ClassInfo) this.snapshot.getClassStore().findById(describable.getEstimatedSize());
            if (definingClass != null && targetClass != null) {
                String classNameActual = definingClass.getClassName();
                if ((isat && classNameActual.startsWith(className)) || (!isat && classNameActual.equals(className))) {

                    FieldDescriptor result = matchFieldByName(describable, targetClass, candidateNames);
                    if (result != null) {
                        return result;
                    }
                }
            }
        }


        return null;
    }

    /**
     * getDepth is used as a position in klass's full field list. For example, if getAllFields gave
     * [hash, key, value, next] and the depth were 2, the field would be value, which matches the
     * names key or value. An out-of-range depth returns null.
     */
    private static FieldDescriptor matchFieldByName(Describable describable, ClassInfo klass, String... names) {
        List<FieldDescriptor> fields = klass.getAllFields();
        if (describable.getDepth() >= 0 && describable.getDepth() < fields.size()) {
            FieldDescriptor field = fields.get(describable.getDepth());
            String[] candidates;
            for (int count = (candidates = names).length, i = 0; i < count; ) {
                String name = candidates[i];
                if (field.getName().equals(name)) {
                    return field;
                }
                i++;
            }

        }

        return null;
    }

    /**
     * Collapses a sequence of linked list internals into one collection-content entry. A
     * node-payload entry starts skipping, and every entry after it is dropped until one whose
     * target is a LinkedList, which then becomes the collection entry. For example, [A, node
     * payload, node next, list, B] becomes [A, list content, B]. If no list follows, all remaining
     * entries are dropped.
     */
    public List<HeapEntry> mergeLinkedListNodes(List<HeapEntry> entries) {
        List<HeapEntry> newEntries = new ArrayList<>();


        boolean linkedValue = false;
        for (HeapEntry entry : entries) {


            ClassInfo info = entry.getTarget().getObject();
            // Every entry must have a target, because its class is read without a null check.
            if (linkedValue && info.isSubclassOf("java.util.LinkedList")) {
                newEntries.add(new HeapEntry(ReferenceType.COLLECTION_CONTENT, info.getClassId(), 0L, 0, entry.getTarget()));
                linkedValue = false;
                continue;
            }
            if (findLinkedListValue(entry.getInfo()) != null) {

                linkedValue = true;
                continue;
            }
            if (!linkedValue) {
                newEntries.add(entry);
            }
        }

        return newEntries;
    }

    /**
     * Turns a map walk into a set walk. Keys are forwarded as non-key elements and values are
     * dropped, as a HashSet or TreeSet keeps its members as the keys of its backing map.
     */
    private static class ValueOnlyVisitor implements ReferenceVisitor {
        private final CollectionKindFactory.ReferenceVisitor delegate;


        public ValueOnlyVisitor(CollectionKindFactory.ReferenceVisitor delegate) {
            this.delegate = delegate;
        }

        @Override
        public void visit(int referenceIndex, boolean isKey) throws IOException {
            if (isKey) {
                this.delegate.visit(referenceIndex, false);
            }
        }
    }
}
