/*
 * Reads the internal objects of standard java.util collections in a heap analysis, in two
 * directions. Forward, visitReferences, traceReferences and expandReference find a collection's
 * backing array, node chain or tree and hand each element, key or value id to a ValueCallback.
 * Backward, resolveNextEntry climbs referrers from an entry node to the collection that owns it,
 * so a reference path can name the collection instead. Field reads go through reader.addItemsFor
 * with small ObjectVisitor classes that write into arrays or a TraversalState the caller supplies.
 * Class ids that resolveNextEntry records in nameResolver later let visitReferences match
 * subclasses of collections when isMapKey is set.
 */
package com.zendeno.core.backref.path;

import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.analysis.ObjectRecord;
import com.zendeno.core.analysis.ObjectSet;
import com.zendeno.core.comm.AgentInterface;
import com.zendeno.core.comm.c.request.OptionalLongResponse;
import com.zendeno.core.model.HeapClassData;
import com.zendeno.core.model.HeapFieldDescriptor;
import com.zendeno.core.model.HeapItemDump;
import com.zendeno.core.model.HeapItemType;
import com.zendeno.core.model.ReferenceDescriptor;
import com.zendeno.core.model.ReferenceEntry;
import com.zendeno.core.model.ReferenceKind;
import com.zendeno.core.util.collections2.LongIterator;
import com.zendeno.core.cache.StoreFactory;
import com.zendeno.core.collections.api.store.StoreBase;
import com.zendeno.core.collections.api.sets.LongSet;
import com.zendeno.core.primitives.LongSetFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

/**
 * Expands collection references by traversing the heap structure of known
 * collection implementations: ArrayList, Vector, LinkedList, HashMap, Hashtable,
 * LinkedHashMap, Properties, HashSet, LinkedHashSet, TreeMap, TreeSet and WeakHashMap.
 */
public class CollectionRefWalker {
    private static final String LINKED_LIST_CLASS = "java.util.LinkedList";
    private static final String TREE_MAP_CLASS = "java.util.TreeMap";
    private static final String TREE_MAP_ENTRY_CLASS = "java.util.TreeMap$Entry";

    /**
     * Map classes whose entries hang off a "table" array; visitCollectionContents walks their
     * keys, and expandReference accepts a path through their table or elementData field.
     */
    private static final Set HASH_MAP_CLASSES = new HashSet(Arrays.asList(new String[] {
            "java.util.HashMap", "java.util.Hashtable", "java.util.LinkedHashMap",
            "java.util.Properties" }));

    /**
     * Entry node classes; resolveNextEntry climbs to an owning map only when the path step is the
     * key or value field of one of these.
     */
    private static final Set MAP_ENTRY_CLASSES = new HashSet(Arrays.asList(new String[] {
            "java.util.HashMap$Node", "java.util.HashMap$TreeNode", "java.util.HashMap$Entry",
            "java.util.Hashtable$Entry", "java.util.LinkedHashMap$Entry",
            "java.util.TreeMap$Entry", "java.util.MapEntry" }));
    /**
     * TreeMap as a one-element set, so findNamedField, which takes a set of class names, can test
     * for it.
     */
    private static final Set TREE_MAP_ONLY = Collections.singleton("java.util.TreeMap");

    private static final String TABLE_FIELD = "table";
    private static final String ELEMENT_DATA_FIELD = "elementData";
    private static final String ROOT_FIELD = "root";
    private static final String VALUE_FIELD = "value";
    private static final String KEY_FIELD = "key";

    private static final String[] KEY_VALUE_FIELDS = { KEY_FIELD, VALUE_FIELD };
    /**
     * Order matters: walkLinkedList reads the result by index, 0 for a circular list with a
     * "header" entry, 1 for a null-terminated list from "first", 2 for a circular list with a
     * "voidLink" sentinel.
     */
    private static final String[] LINKED_LIST_HEADER_FIELDS = { "header", "first", "voidLink" };
    /**
     * Backing array field names, tried in this order by findFirstFieldId.
     */
    private static final String[] ARRAY_FIELDS = { TABLE_FIELD, ELEMENT_DATA_FIELD };

    /**
     * One-slot scratch array that findNamedField reuses on every call.
     */
    private String[] lookupNames;
    /**
     * Class ids of the collection objects resolveNextEntry has returned; visitReferences checks it
     * to decide whether to try superclasses.
     */
    private LongSet nameResolver;
    HeapAnalysis reader;

    public CollectionRefWalker(HeapAnalysis reader) {
        lookupNames = new String[1];
        nameResolver = LongSetFactory.createSetImpl(4);
        this.reader = reader;
    }

    /**
     * Returns the first referenced object's id for the given instance field.
     * Returns -1 if no such field exists in the object.
     */
    private int readFieldId(int objectId, String fieldName) throws IOException {
        return readFieldIds(objectId, new String[] { fieldName })[0];
    }

    /**
     * Collects the references of the given object held in the named field,
     * the "value" field and the "next" field.
     */
    TraversalState readFieldSlots(int objectId, String fieldName)
            throws IOException {
        // FieldRefVisitor fills the state: for a HashMap$TreeBin only its "first" field is kept,
        // as next; for any other object, found is set as soon as a reference field is visited.
        TraversalState result = new TraversalState();
        reader.addItemsFor(objectId, new FieldRefVisitor(this,
                result, fieldName));
        return result;
    }

    /**
     * Looks up several fields at once, returning an array of their ids.
     * Values are -1 if the corresponding field could not be found.
     * The order of the field names corresponds to the result array.
     */
    private int[] readFieldIds(int objectId, String... fieldNames) throws IOException {
        // Pre-filled with -1 because FieldIdCollector only writes the names it meets; if a name
        // matches more than one field in the hierarchy, the last field visited wins.
        int[] results = new int[fieldNames.length];
        for (int i = 0; i < results.length; ++i)
            results[i] = -1;

        reader.addItemsFor(objectId, new FieldIdCollector(this, fieldNames, results));
        return results;
    }

    /**
     * Iterates an array object and calls the callback object as appropriate. */
    private void walkArrayElements(int objectId, ValueCallback callback) throws IOException {
        reader.addItemsFor(objectId, new ArrayElementVisitor(this, callback));
    }

    /**
     * Iterates over the elements of a LinkedList object and reports each
     * element to the callback.
     */
    private void walkLinkedList(int headerId, ValueCallback callback) throws IOException {
        // Each header field selects one node layout; the first one present is walked and the
        // others are ignored. Example: a list whose class has "first" but no "header" gives {-1,
        // node, -1}, so the null-terminated branch runs. If none is present, nothing is reported.
        int[] fieldIds = readFieldIds(headerId, LINKED_LIST_HEADER_FIELDS);
        int id = -1;
        int[] pair;

        if (fieldIds[0] != -1) {
            // circular list with a sentinel header entry
            id = readFieldId(fieldIds[0], "next");
            while (id != fieldIds[0]) {
                // Each entry holds its element in "element" and its successor in "next"; the walk
                // stops when it returns to the header.
                pair = readFieldIds(id, "element", "next");
                callback.visit(pair[0], false);
                id = pair[1];
            }
        } else if (fieldIds[1] != -1) {
            // linear list of nodes ending with null
            id = fieldIds[1];
            // The last node's next stays -1 in readFieldIds, which ends the walk.
            while (id != -1) {
                pair = readFieldIds(id, "item", "next");

                callback.visit(pair[0], false);
                id = pair[1];
            }
        } else if (fieldIds[2] != -1) {
            // circular list with a sentinel link
            id = readFieldId(fieldIds[2], "next");
            // Same sentinel scheme as the header layout, with the element in "data".
            while (id != fieldIds[2]) {
                pair = readFieldIds(id, "data", "next");
                callback.visit(pair[0], false);
                id = pair[1];
            }
        }
    }

    /**
     * Iterates the "key" fields of the entries in the table of a hash map.
     */
    private void walkHashMapKeys(int objectId, ValueCallback callback) throws IOException {
        walkNamedArrayField(objectId, KEY_FIELD, callback);
    }

    /**
     * Iterates over the given fieldName in the objects in the table or elementData
     * of the given array or map like object.
     */
    private void walkNamedArrayField(int objectId, String fieldName, ValueCallback callback) throws IOException {
        // The backing array is taken from "table" first, then from "elementData"; ReferenceWalker
        // is given the field name to read from each object in that array.
        int fieldId = findFirstFieldId(objectId, ARRAY_FIELDS);
        reader.addItemsFor(fieldId, new ReferenceWalker(this, fieldName,
                callback));
    }

    /**
     * Walks the tree from "root" depth-first with an explicit IntStack, so tree depth is not
     * limited by the Java call stack. The layout is fixed once, from the root's class. A
     * TreeMap$Node root means every node's "keys" and "values" fields are walked by
     * ReferenceMarker and ReferenceUnmarker. Otherwise each node has a single "key" and "value".
     * An empty map (root -1) reports nothing.
     */
    private void walkTreeMap(int objectId, ValueCallback callback) throws IOException {
        IntStack treeNodes = new IntStack();
        int root = readFieldId(objectId, ROOT_FIELD);
        boolean isNodeClass = false;

        if (root != -1) {
            treeNodes.push(root);
            isNodeClass = reader.getHeapItem(root).getClassInfo().getClassName().equals("java.util.TreeMap$Node");
        }

        while (!treeNodes.isEmpty()) {
            int fieldIds[];
            int node = treeNodes.pop();

            if (isNodeClass)
                fieldIds = readFieldIds(node, "keys", "values", "left", "right");
            else
                fieldIds = readFieldIds(node, KEY_FIELD, VALUE_FIELD, "left", "right");

            if (isNodeClass) {
                reader.addItemsFor(fieldIds[0], new ReferenceMarker(this, callback));
                reader.addItemsFor(fieldIds[1], new ReferenceUnmarker(this, callback));
            } else {
                callback.visit(fieldIds[0], true);
                callback.visit(fieldIds[1], false);
            }

            // Left is pushed before right, so right subtrees pop first: for a root R with a left
            // child A and a right child B, the order is R, B's subtree, then A's subtree.
            if (fieldIds[2] != -1)
                treeNodes.push(fieldIds[2]);

            if (fieldIds[3] != -1)
                treeNodes.push(fieldIds[3]);
        }
    }

    /**
     * Returns the id of the object referenced by the first of the given fields
     * that is set in the object identified by objectId, or -1 if none is set.
     */
    public int findFirstFieldId(int objectId, String... fieldNames) throws IOException {
        // Priority follows the order of fieldNames, not the field order in the class: for
        // {"elementData", "array"}, an object with both fields set yields elementData's id.
        int[] ids = readFieldIds(objectId, fieldNames);
        for (int i = 0; i < ids.length; ++i) {
            if (ids[i] != -1)
                return ids[i];
        }

        return -1;
    }

    /**
     * Reports the contents of the given object to the callback if it is an
     * object array or a known collection implementation.
     */
    public void visitReferences(int objectId, boolean isMapKey, ValueCallback callback) throws IOException {
        // Only an instance's exact class is tried unless filterResults holds, which needs isMapKey
        // and a class id recorded in nameResolver. In that case the superclass chain is climbed
        // until a known collection matches or java.lang.Object is reached. Example: a user
        // subclass of HashMap reports nothing when isMapKey is false; with isMapKey and its id in
        // nameResolver, the climb reaches java.util.HashMap and its keys are walked. Object arrays
        // are walked directly, and other item kinds report nothing.
        ObjectRecord item = reader.getHeapItem(objectId);
        if (item.getKind() == HeapItemType.INSTANCE_OF_CLASS) {
            HeapClassData cd = item.getClassInfo();
            boolean filterResults = isMapKey && nameResolver.contains(cd.getClassId());
            while (cd != null && !cd.getClassName().equals("java.lang.Object")
                    && !visitCollectionContents(objectId, cd.getClassName(), callback)) {
                if (!filterResults)
                    break;

                cd = cd.getSuperClass();
            }
        } else if (item.getKind() == HeapItemType.OBJECT_ARRAY)
            walkArrayElements(objectId, callback);
    }

    /**
     * Matches on the exact class name and returns true once a layout has been walked, false for
     * any other type. Sets are walked through their backing map ("map"/"backingMap", or
     * "m"/"backingMap" for TreeSet), with the callback wrapped in ReverseVisitor.
     */
    private boolean visitCollectionContents(int objectId, String typeName, ValueCallback callback) throws IOException {
        if (typeName.equals("java.util.ArrayList") || typeName.equals("java.util.Vector")) {
            // ArrayList and Vector keep their elements in "elementData"; "array" is used when that
            // field is absent.
            walkArrayElements(findFirstFieldId(objectId, new String[] { ELEMENT_DATA_FIELD, "array" }), callback);
            return true;
        }

        if (typeName.equals(LINKED_LIST_CLASS)) {
            walkLinkedList(objectId, callback);
            return true;
        }

        if (typeName.equals(TREE_MAP_CLASS)) {
            walkTreeMap(objectId, callback);
            return true;
        }

        if (typeName.equals("java.util.HashSet") || typeName.equals("java.util.LinkedHashSet")) {
            walkHashMapKeys(findFirstFieldId(objectId, new String[] { "map", "backingMap" }), new ReverseVisitor(
                    callback));
            return true;
        }

        if (typeName.equals("java.util.TreeSet")) {
            walkTreeMap(findFirstFieldId(objectId, new String[] { "m", "backingMap" }), new ReverseVisitor(callback));
            return true;
        }

        if (HASH_MAP_CLASSES.contains(typeName)) {
            walkHashMapKeys(objectId, callback);
            return true;
        }

        if (typeName.equals("java.util.WeakHashMap")) {
            // WeakHashMap entries extend WeakReference and keep the key in the inherited
            // "referent" field, so that name is walked instead of "key".
            walkNamedArrayField(objectId, "referent", callback);
            return true;
        }

        return false;
    }

    /**
     * Creates a new view and fills it, through ReportingVisitor, with the contents of the object
     * whose id the request carries. The long id is narrowed to int, and isMapKey is false, so only
     * exact collection classes are expanded.
     */
    public ObjectSet traceReferences(OptionalLongResponse request) throws IOException {
        ObjectSet newView = reader.addView(true);
        visitReferences(request.getValue().intValue(), false, new ReportingVisitor(this,
                request, newView));
        return newView;
    }

    /**
     * Prefix matching accepts any LinkedList inner node class, and the names are the element
     * fields of the three layouts walkLinkedList reads. The field is returned when the path step
     * is such an element field, otherwise null.
     */
    public HeapFieldDescriptor findCollectionField(ReferenceDescriptor descriptor) {
        return findFieldByPrefix(descriptor, "java.util.LinkedList$", true, new String[] { "element", "item", "data" });
    }

    /**
     * A path through a LinkedList header field is checked first, by exact class name. Maps are
     * considered only when includeMaps is set: hash maps through "table"/"elementData", TreeMap
     * through "root". visitor.compare gets a null first argument and a COLLECTION_CONTENT
     * descriptor for lists, or MAP_KEY and MAP_VALUE descriptors for maps. The walk from the
     * entry's context object runs only when compare returns true.
     */
    public void expandReference(ReferenceEntry entry, PairVisitor visitor, boolean includeMaps) throws IOException {
        if (findFieldByPrefix(entry.getPath(), LINKED_LIST_CLASS, false, LINKED_LIST_HEADER_FIELDS) != null) {
            if (visitor.compare(null, new ReferenceDescriptor(ReferenceKind.COLLECTION_CONTENT,
                    entry.getId(), Long.valueOf(0), 0)))
                walkLinkedList((int) entry.getContext().getObjectId(), visitor);
        } else if (includeMaps) {
            if (findFieldInSet(entry.getPath(), HASH_MAP_CLASSES, ARRAY_FIELDS) != null) {
                if (visitor.compare(new ReferenceDescriptor(ReferenceKind.MAP_KEY, entry.getId(),
                        Long.valueOf(0), 0), new ReferenceDescriptor(ReferenceKind.MAP_VALUE,
                                entry.getId(), Long.valueOf(0), 0)))
                    walkHashMapKeys((int) entry.getContext().getObjectId(), visitor);
            } else if (findNamedField(entry.getPath(), TREE_MAP_ONLY, ROOT_FIELD) != null) {
                if (visitor.compare(new ReferenceDescriptor(ReferenceKind.MAP_KEY, entry.getId(),
                        Long.valueOf(0), 0), new ReferenceDescriptor(ReferenceKind.MAP_VALUE,
                                entry.getId(), Long.valueOf(0), 0)))
                    walkTreeMap((int) entry.getContext().getObjectId(), visitor);
            }
        }
    }

    /**
     * Matching entries are gathered into a separate list first, so the set is no longer being
     * iterated when ContentCollector, which is handed the set, runs.
     */
    public void expandLinkedLists(Set set) throws IOException {
        List llEntries = new ArrayList();
        for (Iterator itr = set.iterator(); itr.hasNext();) {
            ReferenceEntry fourofweapons = (ReferenceEntry) itr.next();
            if (findFieldByPrefix(fourofweapons.getPath(), LINKED_LIST_CLASS, false, LINKED_LIST_HEADER_FIELDS) != null)
                llEntries.add(fourofweapons);
        }

        for (Iterator itr = llEntries.iterator(); itr.hasNext();) {
            ReferenceEntry llEntry = (ReferenceEntry) itr.next();
            walkLinkedList((int) llEntry.getContext().getObjectId(), new ContentCollector(this, llEntry, set));
        }
    }

    /**
     * Maps one path step from an internal node to the collection that owns it, or returns
     * firstEntry itself, so callers detect a change by reference identity. Linked-list elements
     * climb through the node class's declared "next" field to a LinkedList. Map keys and values
     * climb in one of three ways: from TreeMap entries through "left"/"right" to the outer class;
     * from hash entries through an object array to the outer class; or, when no array refers to
     * the entry, through HashMap$TreeNode, HashMap$TreeBin and the table array to a HashMap. Each
     * resolved class id is added to nameResolver.
     */
    public ReferenceEntry resolveNextEntry(ReferenceEntry firstEntry, boolean includeMaps) throws IOException {
        HeapFieldDescriptor llListField = findCollectionField(firstEntry.getPath());
        if (llListField != null) {
            HeapFieldDescriptor llNextField = llListField.getDefiningClass().findDeclaredField("next");
            if (llNextField != null) {
                long objectId = findReferrer(firstEntry.getContext().getObjectId(), LINKED_LIST_CLASS, llNextField);
                if (objectId != -1) {
                    ObjectRecord item = reader.getHeapItem((int) objectId);
                    HeapItemDump dump = reader.createItem(item, false);
                    nameResolver.add(dump.getClassId());

                    return new ReferenceEntry(ReferenceKind.COLLECTION_CONTENT,
                            Long.valueOf(dump.getClassInfo().getClassId()), Long.valueOf(0),
                            0, dump);
                }
            }
        } else if (includeMaps) {
            HeapClassData cd = (HeapClassData) reader.getClassIndex().lookup(firstEntry.getPath().getId().longValue());
            HeapFieldDescriptor mapEntryField = findFieldInSet(firstEntry.getPath(), MAP_ENTRY_CLASSES, KEY_VALUE_FIELDS);
            if (mapEntryField != null) {
                if (cd != null) {
                    // The owning class is the name before '$', so "java.util.TreeMap$Entry" gives
                    // "java.util.TreeMap"; a class name without '$' gives -1, and no climb is
                    // tried.
                    int classIndex = cd.getClassName().indexOf('$');
                    if (cd.isSubclassOf(TREE_MAP_ENTRY_CLASS)) {
                        HeapFieldDescriptor leftDescriptor = cd.findField("left");
                        HeapFieldDescriptor rightDescriptor = cd.findField("right");
                        if (leftDescriptor != null && rightDescriptor != null && classIndex > -1) {
                            long objectId = findReferrer(firstEntry.getContext().getObjectId(), cd.getClassName().substring(0, classIndex),
                                    new HeapFieldDescriptor[] { leftDescriptor, rightDescriptor });

                            if (objectId != -1) {
                                ObjectRecord item = reader.getHeapItem((int) objectId);
                                HeapItemDump dump = reader.createItem(item, false);
                                nameResolver.add(dump.getClassId());

                                // A step through the entry's "value" field becomes MAP_VALUE; the
                                // other matched field, "key", becomes MAP_KEY.
                                return new ReferenceEntry(mapEntryField.getName().equals(VALUE_FIELD)
                                        ? ReferenceKind.MAP_VALUE : ReferenceKind.MAP_KEY,
                                        Long.valueOf(dump.getClassInfo().getClassId()),
                                        Long.valueOf(0), 0, dump);

                            }
                        }
                    } else {
                        HeapFieldDescriptor nextDescriptor = cd.findField("next");
                        if (nextDescriptor != null && classIndex > -1) {
                            // Climbs to an object array ("[L" matches object arrays), with the
                            // entry class's "next" field as the possible link, then to the outer
                            // map class with an empty field list.
                            long arrayId = findReferrer(firstEntry.getContext().getObjectId(), "[L", new HeapFieldDescriptor[] { nextDescriptor });
                            if (arrayId != -1) {
                                long mapId = findReferrer(arrayId, cd.getClassName().substring(0, classIndex),
                                        new HeapFieldDescriptor[0]);

                                if (mapId != -1) {
                                    ObjectRecord item = reader.getHeapItem((int) mapId);
                                    HeapItemDump dump = reader.createItem(item, false);
                                    nameResolver.add(dump.getClassId());

                                    return new ReferenceEntry(mapEntryField.getName().equals(VALUE_FIELD)
                                            ? ReferenceKind.MAP_VALUE : ReferenceKind.MAP_KEY,
                                            Long.valueOf(dump.getClassInfo().getClassId()),
                                            Long.valueOf(0), 0, dump);
                                }
                            } else {
                                // No array refers to the entry here, so the tree-bin layout is
                                // tried next. It looks for a HashMap$TreeNode (exact class)
                                // referring through "entry", the TreeBin above it via
                                // "left"/"right", the array holding the bin, and a HashMap or
                                // subclass whose "table" holds that array.
                                ObjectRef node = findEntryNode(firstEntry.getContext().getObjectId(),
                                        "java.util.HashMap$TreeNode", false, "entry");

                                if (node != null) {
                                    HeapFieldDescriptor leftDescriptor = node.classData.findField("left");
                                    HeapFieldDescriptor rightDescriptor = node.classData.findField("right");
                                    if (leftDescriptor != null && rightDescriptor != null) {
                                        long objectId = findReferrer(node.objectId, "java.util.HashMap$TreeBin",
                                                new HeapFieldDescriptor[] { leftDescriptor, rightDescriptor });


                                        if (objectId != -1) {
                                            node = findEntryNode(objectId, "[L", false, null);
                                            if (node != null) {
                                                node = findEntryNode(node.objectId, "java.util.HashMap", true, TABLE_FIELD);
                                                if (node != null) {
                                                    ObjectRecord item = reader.getHeapItem((int) node.objectId);
                                                    HeapItemDump dump = reader.createItem(item, false);
                                                    nameResolver.add(dump.getClassId());

                                                    return new ReferenceEntry(mapEntryField.getName().equals(VALUE_FIELD)
                                                            ? ReferenceKind.MAP_VALUE : ReferenceKind.MAP_KEY,
                                                            Long.valueOf(dump.getClassInfo().getClassId()),
                                                            Long.valueOf(0), 0, dump);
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
        }

        // Nothing resolved: the same object is returned, which resolveAll and sortSet treat as
        // unchanged.
        return firstEntry;
    }

    /**
     * Replaces each entry in the given set by the entry of its containing
     * collection, if one can be resolved.
     */
    public void resolveAll(Set set, boolean includeMaps) throws IOException {
        // Replacements are buffered in diff and added after the loop, because adding to the set
        // while iterating it would break the iterator; removals go through itr.remove. Entries
        // that resolve to equal collections collapse into one set element.
        Set diff = new HashSet();

        for (Iterator itr = set.iterator(); itr.hasNext();) {
            ReferenceEntry entry = (ReferenceEntry) itr.next();
            ReferenceEntry next = resolveNextEntry(entry, includeMaps);

            if (next != entry) {
                itr.remove();
                diff.add(next);
            }
        }

        set.addAll(diff);
    }

    /**
     * The list form of resolveAll: each entry of the list is replaced in place by the entry of
     * its containing collection, if one can be resolved, and entries that resolve to one already
     * in the list are dropped, so the list keeps its order without duplicates.
     */
    public void sortSet(List list, boolean includeMaps) throws IOException {
        // Example: in [A, B, C], A and C resolve to the same map M and B resolves to nothing. The
        // result is [M, B]: A is set to M, B stays, and C is removed because M is already in seen.
        Set seen = new HashSet();

        for (ListIterator itr = list.listIterator(); itr.hasNext();) {
            ReferenceEntry entry = (ReferenceEntry) itr.next();
            ReferenceEntry next = resolveNextEntry(entry, includeMaps);

            if (!seen.add(next))
                itr.remove();
            else if (next != entry)
                itr.set(next);
        }
    }

    /**
     * Searches the referrers of the given object for an object of the given type
     * that refers to it through one of the given fields and returns its id,
     * or -1 if there is none.
     */
    private long findReferrer(long objectId, String typeName, HeapFieldDescriptor... possibleFields) throws IOException {
        // Climbs referrers level by level from objectId. Each pass copies the referrers, skipping
        // -2, into depList, then runs ClassFilterVisitor on each; the first one that sets
        // foundReferrer is returned. A referrer that sets hasAdditionalParents becomes the next
        // object to climb from, and the last such one wins. When none does, objectId stays -1 and
        // the search ends with -1. The one-element arrays let the visitor report back.
        boolean foundReferrer[] = new boolean[1];
        boolean hasAdditionalParents[] = new boolean[1];
        boolean isOldVersion = reader.getHost().getProtocol() == AgentInterface.JVMPI;
        boolean arrayTypeName = typeName.equals("[L");

        StoreBase depList = StoreFactory.createStore(8);
        while (objectId != -1) {
            depList.clear();

            LongIterator iter = reader.readIds(objectId, true, false);
            while (iter.hasNext()) {
                int id = (int) iter.next();
                if (id != -2)
                    depList.add(id);
            }

            long successorId = objectId;
            objectId = -1;
            iter = depList.iterator();

            while (iter.hasNext()) {
                long id = iter.next();
                hasAdditionalParents[0] = false;
                reader.addItemsFor((int) id, new ClassFilterVisitor(this,
                        arrayTypeName, foundReferrer, typeName, isOldVersion, possibleFields,
                        successorId, hasAdditionalParents));
                if (foundReferrer[0])
                    return id;

                if (hasAdditionalParents[0])
                    objectId = id;
            }
        }

        return -1;
    }

    /**
     * Returns the first referrer of the given object that matches the given type
     * and refers to it through the given field, or null if there is none.
     */
    private ObjectRef findEntryNode(long objectId, String typeName, boolean isOldVersion, String fieldName) throws IOException {
        // Referrers with id -1 or -2 are skipped. One ObjectFinder is shared by all referrers and
        // writes the matched class into matchedDescribers. The loop stops at the first referrer
        // that refers to objectId through fieldName, or through any field when fieldName is null.
        if (objectId != -1) {
            HeapClassData[] matchedDescribers = new HeapClassData[1];
            ObjectFinder finder = new ObjectFinder(this, typeName, isOldVersion,
                    objectId, fieldName, matchedDescribers);
            LongIterator referrers = reader.readIds(objectId, true, false);

            while (referrers.hasNext()) {
                int referrerId = (int) referrers.next();
                if (referrerId != -2 && referrerId != -1) {
                    reader.addItemsFor(referrerId, finder);
                    if (matchedDescribers[0] != null)
                        return new ObjectRef(referrerId, matchedDescribers[0]);
                }
            }
        }

        return null;
    }

    /**
     * With the flag set, subclasses of typeName also match; otherwise only the exact class name
     * does.
     */
    boolean matchesClass(HeapClassData cd, String typeName, boolean isOldVersion) {
        if (cd == null)
            return false;

        if (isOldVersion)
            return cd.isSubclassOf(typeName);

        return typeName.equals(cd.getClassName());
    }

    /**
     * Overwrites the shared lookupNames slot on each call.
     */
    private HeapFieldDescriptor findNamedField(ReferenceDescriptor f, Set matchingClassNames, String fieldName) {
        lookupNames[0] = fieldName;
        return findFieldInSet(f, matchingClassNames, lookupNames);
    }

    /**
     * Returns null unless all of these hold: the descriptor is an INSTANCE_FIELD step, the class
     * from resolveValue is named in the set, the class looked up by the descriptor's id exists,
     * its instance-field list covers the descriptor's index, and the field at that index has one
     * of filterNames.
     */
    private HeapFieldDescriptor findFieldInSet(ReferenceDescriptor f, Set set, String... filterNames) {
        if (f.getType() == ReferenceKind.INSTANCE_FIELD) {
            HeapClassData fieldClassDescribtor = f.resolveValue(reader.getClassIndex());
            HeapClassData objectDescriptor = (HeapClassData) reader.getClassIndex().lookup(f.getId().longValue());

            if (fieldClassDescribtor != null && objectDescriptor != null) {
                if (set.contains(fieldClassDescribtor.getClassName())) {
                    List fields = objectDescriptor.getAllInstanceFields();
                    if (f.getIndex() >= 0 && f.getIndex() < fields.size()) {
                        HeapFieldDescriptor foundField = (HeapFieldDescriptor) fields.get(f.getIndex());

                        for (int i = 0; i < filterNames.length; ++i) {
                            if (foundField.getName().equals(filterNames[i]))
                                return foundField;
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Same checks as findFieldInSet, but the class name is compared with classNamePrefix by
     * startsWith when strictCheck is true and by equality when it is false (&& binds tighter than
     * ||).
     */
    private HeapFieldDescriptor findFieldByPrefix(ReferenceDescriptor f, String classNamePrefix, boolean strictCheck, String... filterNames) {
        if (f.getType() == ReferenceKind.INSTANCE_FIELD) {
            HeapClassData fieldClassDescribtor = f.resolveValue(reader.getClassIndex());
            HeapClassData objectDescriptor = (HeapClassData) reader.getClassIndex().lookup(f.getId().longValue());

            if (fieldClassDescribtor != null && objectDescriptor != null) {
                String className = fieldClassDescribtor.getClassName();
                if (strictCheck && className.startsWith(classNamePrefix) || !strictCheck
                        && className.equals(classNamePrefix)) {
                    List fields = objectDescriptor.getAllInstanceFields();
                    if (f.getIndex() >= 0 && f.getIndex() < fields.size()) {
                        HeapFieldDescriptor foundField = (HeapFieldDescriptor) fields.get(f.getIndex());

                        for (int i = 0; i < filterNames.length; ++i) {
                            if (foundField.getName().equals(filterNames[i]))
                                return foundField;
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Collapses runs of LinkedList internals. An entry whose path is a LinkedList element field
     * starts a run. Later entries are dropped until one whose context class is a LinkedList or
     * subclass, which is replaced by a COLLECTION_CONTENT entry for that list. Example: [X,
     * element step, node, list, Y] becomes [X, list content, Y]; if no list entry follows, the
     * rest is dropped.
     */
    public List mergeLinkedListRefs(List refs) {
        List refsCopy = new ArrayList();
        boolean visitingLinkedList = false;

        for (Iterator itr = refs.iterator(); itr.hasNext();) {
            ReferenceEntry entry = (ReferenceEntry) itr.next();
            HeapClassData cd = entry.getContext().getClassInfo();
            if (visitingLinkedList && cd.isSubclassOf(LINKED_LIST_CLASS)) {
                ReferenceEntry collectionEntry = new ReferenceEntry(
                        ReferenceKind.COLLECTION_CONTENT, Long.valueOf(cd.getClassId()),
                        Long.valueOf(0), 0, entry.getContext());
                refsCopy.add(collectionEntry);
                visitingLinkedList = false;
            } else if (findCollectionField(entry.getPath()) != null)
                visitingLinkedList = true;
            else if (!visitingLinkedList)
                refsCopy.add(entry);
        }

        return refsCopy;
    }

    /**
     * True as soon as one step is a collection-entry kind; false for an empty set.
     */
    public boolean hasVariableLength(Set path) {
        for (Iterator itr = path.iterator(); itr.hasNext();) {
            ReferenceDescriptor descriptor = (ReferenceDescriptor) itr.next();
            if (descriptor.getType().isCollectionEntry())
                return true;
        }

        return false;
    }
}
