package com.zendeno.core.e.reachability;

import com.zendeno.core.comm.requests.heap.CollectionDataSetRequest;
import com.zendeno.core.engine.AbstractHeapAnalysis;
import com.zendeno.core.engine.DataPool;
import com.zendeno.core.heap2.AnnotatedReference;
import com.zendeno.core.heap2.FrameRef2;
import com.zendeno.core.heap2.HeapItem;
import com.zendeno.core.heap2.ReferenceType;
import com.zendeno.core.heap2.ClassRecord;
import com.zendeno.core.heap2.FieldInfo;
import com.zendeno.core.heap2.HeapItemType;
import com.zendeno.core.heapdump.writer.HeapRecord;
import com.zendeno.core.heapdump.writer.RecordVisitor;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntIterator;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Tells which kind of collection the instances of a class are, so that their entries can be
 * walked: linked lists by their nodes, hash maps and sets by their table, tree maps and sets by
 * their tree. Subclasses of a known collection class are of its kind.
 */
public class CollectionTypes {

    private static final String[] LINKED_LISTS = {"java.util.LinkedList"};

    private static final String[] HASH_MAPS = {"java.util.HashMap", "java.util.LinkedHashMap", "java.util.HashSet",
                                               "java.util.LinkedHashSet", "java.util.Hashtable", "java.util.WeakHashMap",
                                               "java.util.concurrent.ConcurrentHashMap"};

    private static final String[] TREE_MAPS = {"java.util.TreeMap", "java.util.TreeSet"};

    private static final Set<String> MAP_CLASSES = new HashSet<>(Arrays.asList("java.util.HashMap", "java.util.Hashtable",
            "java.util.LinkedHashMap", "java.util.Properties", "java.util.WeakHashMap", "java.util.concurrent.ConcurrentHashMap"));

    private static final String[] LIST_HEAD_FIELDS = {"header", "first", "voidLink"};

    private static final String[] ARRAY_FIELDS = {"table", "elementData", "segments"};

    /**
     * Receives the contents of a collection: each key with isKey set, each value or element
     * without. A null slot is passed as -1.
     */
    public interface ContentVisitor {
        void visit(int index, boolean isKey) throws IOException;
    }

    private final AbstractHeapAnalysis analysis;

    /**
     * Classes of collections found to own an entry; for these the walk may also try the
     * superclasses of a class that is no known collection itself.
     */
    private final LongSet seen = new LongOpenHashSet();

    public CollectionTypes(AbstractHeapAnalysis analysis) {
        this.analysis = analysis;
    }

    public void reset() {
        seen.clear();
    }

    /**
     * Visits the contents of the object at the index if it is a known collection or an object
     * array. With checkSeen, the superclasses of a class in the seen set are tried as well.
     */
    public void forEachReference(int index, boolean checkSeen, ContentVisitor visitor) throws IOException {
        HeapRecord record = analysis.getRecord(index);
        if (record == null) {
            return;
        }
        if (record.getType() == HeapItemType.INSTANCE) {
            ClassRecord classRecord = record.getClassDesc();
            boolean walkSuperClasses = checkSeen && classRecord != null && seen.contains(classRecord.getClassId());
            while (classRecord != null && !"java.lang.Object".equals(classRecord.getClassName())) {
                if (visitKnownCollection(index, classRecord.getClassName(), visitor) || !walkSuperClasses) {
                    break;
                }
                classRecord = classRecord.getSuperClass();
            }
        } else if (record.getType() == HeapItemType.OBJECT_ARRAY) {
            visitObjectArray(index, visitor);
        }
    }

    /**
     * A new set of the keys and/or values of the collection named by the request.
     */
    public DataPool createDataSet(CollectionDataSetRequest request) throws IOException {
        DataPool result = analysis.createTempDataSet(true);
        forEachReference((int) request.getObjectId(), false, (index, isKey) -> {
            if (index != -1 && ((request.isKeys() && isKey) || (request.isValues() && !isKey))) {
                result.addInfo(analysis.getRecord(index), index);
            }
        });
        return result;
    }

    /**
     * Replaces each incoming reference that comes from an entry or node of a known collection by a
     * reference from the collection itself: a map key or value, or a collection element. The
     * owner is found by climbing the referrers of the node, through other nodes and the bucket
     * table, at most MAX_OWNER_STEPS objects. References whose owner is not found stay as they
     * are; replacements that name the same owner and kind collapse to one.
     */
    public void addContainerReferences(Collection<AnnotatedReference> references) throws IOException {
        List<AnnotatedReference> replacements = new ArrayList<>();
        Iterator<AnnotatedReference> iterator = references.iterator();
        while (iterator.hasNext()) {
            AnnotatedReference reference = iterator.next();
            HeapItem node = reference.getParentRef();
            if (node == null) {
                continue;
            }
            HeapRecord nodeRecord = analysis.getRecord((int) node.getId());
            if (nodeRecord == null || nodeRecord.getClassDesc() == null || !isNodeClass(nodeRecord.getClassDesc().getClassName())) {
                continue;
            }
            ReferenceType kind = contentKind(nodeRecord.getClassDesc(), reference.getDepth());
            int owner = findOwner((int) node.getId());
            if (kind == null || owner == -1) {
                continue;
            }
            HeapItem ownerItem = analysis.readItemByIndex(owner, false);
            if (ownerItem == null) {
                continue;
            }
            seen.add(ownerItem.getClassId());
            AnnotatedReference replacement = new AnnotatedReference(kind, ownerItem.getClassId(), 0L, 0, ownerItem);
            if (!replacements.contains(replacement)) {
                replacements.add(replacement);
            }
            iterator.remove();
        }
        references.addAll(replacements);
    }

    /**
     * Collapses the steps of a path that run through the nodes and bucket table of a known
     * collection into one reference from the collection itself, the way addContainerReferences
     * replaces single references. The frames run from the start object outward, each held by its
     * parent ref; a node whose owner is not on the path stays as it is.
     */
    public List<FrameRef2> collapse(List<FrameRef2> path) throws IOException {
        List<FrameRef2> result = new ArrayList<>();
        for (int i = 0; i < path.size(); i++) {
            FrameRef2 frame = path.get(i);
            HeapItem node = frame.getParentRef();
            HeapRecord nodeRecord = node != null ? analysis.getRecord((int) node.getId()) : null;
            if (nodeRecord != null && nodeRecord.getClassDesc() != null && isNodeClass(nodeRecord.getClassDesc().getClassName())) {
                ReferenceType kind = contentKind(nodeRecord.getClassDesc(), frame.getDepth());
                int owner = kind != null ? findOwner((int) node.getId()) : -1;
                int end = i + 1;
                while (owner != -1 && end < path.size() && (path.get(end).getParentRef() == null || (int) path.get(end).getParentRef().getId() != owner)) {
                    end++;
                }
                if (owner != -1 && end < path.size()) {
                    HeapItem ownerItem = path.get(end).getParentRef();
                    result.add(new AnnotatedReference(kind, ownerItem.getClassId(), 0L, 0, ownerItem));
                    i = end;
                    continue;
                }
            }
            result.add(frame);
        }
        return result;
    }

    private static final int MAX_OWNER_STEPS = 10000;

    private static boolean isNodeClass(String className) {
        int dollar = className.indexOf('$');
        if (dollar == -1) {
            return false;
        }
        String outer = className.substring(0, dollar);
        return MAP_CLASSES.contains(outer) || outer.equals("java.util.LinkedList") || outer.equals("java.util.TreeMap");
    }

    /**
     * The kind of content held in the field of the node at the slot; null for the node's links
     * (next, left, right, ...).
     */
    private static ReferenceType contentKind(ClassRecord nodeClass, int slot) {
        List<FieldInfo> fields = nodeClass.getAllFields();
        if (fields == null || slot < 0 || slot >= fields.size()) {
            return null;
        }
        switch (fields.get(slot).getName()) {
            case "key", "referent" -> {
                return ReferenceType.MAP_KEY;
            }
            case "value", "val" -> {
                return ReferenceType.MAP_VALUE;
            }
            case "item", "element", "data" -> {
                return ReferenceType.COLLECTION_CONTENT;
            }
            default -> {
                return null;
            }
        }
    }

    /**
     * Climbs from a collection node to the collection object that holds it, through other nodes
     * and object arrays (the bucket tables); -1 when none is found.
     */
    private int findOwner(int nodeIndex) throws IOException {
        IntSet visited = new IntOpenHashSet();
        IntArrayList pending = new IntArrayList();
        pending.add(nodeIndex);
        visited.add(nodeIndex);
        int steps = 0;
        while (!pending.isEmpty() && steps++ < MAX_OWNER_STEPS) {
            int current = pending.removeInt(0);
            IntIterator referrers = analysis.getReferrers(current, false);
            while (referrers.hasNext()) {
                int referrer = referrers.nextInt();
                if (!AbstractHeapAnalysis.isItemIndex(referrer) || !visited.add(referrer)) {
                    continue;
                }
                HeapRecord record = analysis.getRecord(referrer);
                if (record == null) {
                    continue;
                }
                if (record.getType() == HeapItemType.INSTANCE && record.getClassDesc() != null) {
                    if (classify(record.getClassDesc()) != ClassRecord.CollectionType.NONE) {
                        return referrer;
                    }
                    if (isNodeClass(record.getClassDesc().getClassName())) {
                        pending.add(referrer);
                    }
                } else if (record.getType() == HeapItemType.OBJECT_ARRAY) {
                    pending.add(referrer);
                }
            }
        }
        return -1;
    }

    private boolean visitKnownCollection(int index, String className, ContentVisitor visitor) throws IOException {
        switch (className) {
            case "java.util.ArrayList", "java.util.Vector" -> {
                visitObjectArray(findFirstIndex(index, "elementData", "array"), visitor);
                return true;
            }
            case "java.util.LinkedList" -> {
                visitLinkedList(index, visitor);
                return true;
            }
            case "java.util.TreeMap" -> {
                visitTreeMap(index, visitor);
                return true;
            }
            case "java.util.TreeSet" -> {
                // The elements are the keys of the backing map.
                visitTreeMap(findFirstIndex(index, "m", "backingMap"), keysAsValues(visitor));
                return true;
            }
            case "java.util.HashSet", "java.util.LinkedHashSet" -> {
                visitMapTable(findFirstIndex(index, "map", "backingMap"), keysAsValues(visitor));
                return true;
            }
            default -> {
                if (!MAP_CLASSES.contains(className)) {
                    return false;
                }
                // Properties may delegate to an inner map in field "map".
                if (className.equals("java.util.Properties")) {
                    int mapIndex = readFieldIndices(index, "map")[0];
                    if (mapIndex != -1) {
                        index = mapIndex;
                    }
                }
                visitMapTable(index, visitor);
                return true;
            }
        }
    }

    private static ContentVisitor keysAsValues(ContentVisitor visitor) {
        return (index, isKey) -> {
            if (isKey) {
                visitor.visit(index, false);
            }
        };
    }

    /**
     * The targets of the named reference fields of the object, aligned with the names; -1 for a
     * name without a non-null reference.
     */
    private int[] readFieldIndices(int index, String... names) throws IOException {
        int[] indices = new int[names.length];
        Arrays.fill(indices, -1);
        if (index == -1) {
            return indices;
        }
        analysis.scanRecord(index, new RecordVisitor() {
            private List<FieldInfo> fields;

            @Override
            public boolean acceptRecord(HeapRecord record) {
                fields = record.getClassDesc() != null ? record.getClassDesc().getAllFields() : null;
                return fields != null;
            }

            @Override
            public boolean visitReference(int refIndex, int position, boolean isWeak) {
                String fieldName = fields.get(position).getName();
                for (int i = 0; i < names.length; i++) {
                    if (names[i].equals(fieldName)) {
                        indices[i] = refIndex;
                    }
                }
                return true;
            }
        });
        return indices;
    }

    private int findFirstIndex(int index, String... names) throws IOException {
        for (int found : readFieldIndices(index, names)) {
            if (found != -1) {
                return found;
            }
        }
        return -1;
    }

    private void visitObjectArray(int index, ContentVisitor visitor) throws IOException {
        if (index == -1) {
            return;
        }
        analysis.scanRecord(index, new RecordVisitor() {
            @Override
            public boolean visitReference(int refIndex, int position, boolean isWeak) throws IOException {
                visitor.visit(refIndex, false);
                return true;
            }
        });
    }

    /**
     * "header" and "voidLink" are circular sentinels, so the walk starts at the sentinel's next
     * node and stops on returning to it; "first" is null-terminated.
     */
    private void visitLinkedList(int index, ContentVisitor visitor) throws IOException {
        int[] heads = readFieldIndices(index, LIST_HEAD_FIELDS);
        if (heads[0] != -1) {
            for (int current = readFieldIndices(heads[0], "next")[0]; current != -1 && current != heads[0]; ) {
                int[] node = readFieldIndices(current, "element", "next");
                visitor.visit(node[0], false);
                current = node[1];
            }
        } else if (heads[1] != -1) {
            for (int current = heads[1]; current != -1; ) {
                int[] node = readFieldIndices(current, "item", "next");
                visitor.visit(node[0], false);
                current = node[1];
            }
        } else if (heads[2] != -1) {
            for (int current = readFieldIndices(heads[2], "next")[0]; current != -1 && current != heads[2]; ) {
                int[] node = readFieldIndices(current, "data", "next");
                visitor.visit(node[0], false);
                current = node[1];
            }
        }
    }

    /**
     * The bucket table is "table" or "elementData"; a segmented map walks the table of each of its
     * "segments".
     */
    private void visitMapTable(int index, ContentVisitor visitor) throws IOException {
        int[] arrays = readFieldIndices(index, ARRAY_FIELDS);
        if (arrays[0] != -1) {
            visitBuckets(arrays[0], visitor);
        } else if (arrays[1] != -1) {
            visitBuckets(arrays[1], visitor);
        } else if (arrays[2] != -1) {
            IntArrayList segments = new IntArrayList();
            visitObjectArray(arrays[2], (segment, isKey) -> segments.add(segment));
            for (int i = 0; i < segments.size(); i++) {
                if (segments.getInt(i) != -1) {
                    visitBuckets(readFieldIndices(segments.getInt(i), "table")[0], visitor);
                }
            }
        }
    }

    /**
     * Each slot of the table holds a chain linked by "next"; a chain that loops back on itself is
     * stopped. A tree bin is followed through its "first" node and reports nothing itself.
     */
    private void visitBuckets(int tableIndex, ContentVisitor visitor) throws IOException {
        IntArrayList slots = new IntArrayList();
        visitObjectArray(tableIndex, (slot, isKey) -> slots.add(slot));
        IntSet visited = new IntOpenHashSet();
        for (int i = 0; i < slots.size(); i++) {
            visited.clear();
            for (int entry = slots.getInt(i); entry != -1 && visited.add(entry); ) {
                String className = analysis.getRecord(entry).getClassDesc() != null ? analysis.getRecord(entry).getClassDesc().getClassName() : "";
                if (className.equals("java.util.HashMap$TreeBin") || className.equals("java.util.concurrent.ConcurrentHashMap$TreeBin")) {
                    entry = readFieldIndices(entry, "first")[0];
                    continue;
                }
                // "referent" counts as the key, for WeakHashMap entries.
                int[] fields = readFieldIndices(entry, "key", "referent", "value", "val", "next");
                visitor.visit(fields[0] != -1 ? fields[0] : fields[1], true);
                visitor.visit(fields[2] != -1 ? fields[2] : fields[3], false);
                entry = fields[4];
            }
        }
    }

    /**
     * Nodes are walked with an explicit stack, not in key order. TreeMap$Node nodes hold "keys"
     * and "values" arrays, other nodes single "key" and "value" fields.
     */
    private void visitTreeMap(int index, ContentVisitor visitor) throws IOException {
        int root = readFieldIndices(index, "root")[0];
        if (root == -1) {
            return;
        }
        HeapRecord rootRecord = analysis.getRecord(root);
        boolean arrayNodes = rootRecord.getClassDesc() != null && "java.util.TreeMap$Node".equals(rootRecord.getClassDesc().getClassName());
        IntArrayList stack = new IntArrayList();
        stack.add(root);
        while (!stack.isEmpty()) {
            int current = stack.removeInt(stack.size() - 1);
            int[] node;
            if (arrayNodes) {
                node = readFieldIndices(current, "keys", "values", "left", "right");
                visitObjectArray(node[0], (key, isKey) -> visitor.visit(key, true));
                visitObjectArray(node[1], (value, isKey) -> visitor.visit(value, false));
            } else {
                node = readFieldIndices(current, "key", "value", "left", "right");
                visitor.visit(node[0], true);
                visitor.visit(node[1], false);
            }
            if (node[2] != -1) {
                stack.add(node[2]);
            }
            if (node[3] != -1) {
                stack.add(node[3]);
            }
        }
    }

    public static ClassRecord.CollectionType classify(ClassRecord classRecord) {
        if (classRecord.getClassName() == null || classRecord.isArrayClass()) {
            return ClassRecord.CollectionType.NONE;
        }
        if (isSubclassOfAny(classRecord, LINKED_LISTS)) {
            return ClassRecord.CollectionType.LINKED_LIST;
        }
        if (isSubclassOfAny(classRecord, HASH_MAPS)) {
            return ClassRecord.CollectionType.HASH_MAP;
        }
        if (isSubclassOfAny(classRecord, TREE_MAPS)) {
            return ClassRecord.CollectionType.TREE_MAP;
        }
        return ClassRecord.CollectionType.NONE;
    }

    private static boolean isSubclassOfAny(ClassRecord classRecord, String[] classNames) {
        for (String className : classNames) {
            if (classRecord.isSubclassOf(className)) {
                return true;
            }
        }
        return false;
    }
}
