/*
 * Lists the members of a heap object that is a standard java.util collection or an array by
 * reading the collection's internal fields from the heap index, without running any of its code.
 * expandCollection picks a walk by exact class name: the backing array of list types, the node
 * chain of a linked list, the bucket chains of hash tables, or the nodes of a tree map. Every walk
 * is built on readFieldValues, which turns a class's reference slots into field names. Each member
 * found is appended with its heap entry to one SortedNodeList, which is returned.
 */
package com.zendeno.core.backref;

import com.zendeno.core.analysis.HeapEntry;
import com.zendeno.core.analysis.HeapIndex;
import com.zendeno.core.analysis.ReferenceVisitor;
import com.zendeno.core.analysis.SortedNodeList;
import com.zendeno.core.comm.commands.requests.CollectionRequest;
import com.zendeno.core.heap.FieldInfo;
import com.zendeno.core.heap.FieldType;

import java.io.IOException;
import java.util.ArrayList;

public class CollectionExpander {

    private HeapIndex store;

    public CollectionExpander(HeapIndex heapStore) {
        this.store = heapStore;
    }

    /**
     * Shorthand for one field; yields -1 when no reference is reported under that name.
     */
    private int fieldOffset(int objectId, String fieldName) throws IOException {
        return readFieldValues(objectId, new String[]{fieldName})[0];
    }

    /**
     * Resolves names to target ids in one pass over the object's outgoing references. visitEntry
     * captures the host class's full field list, so it must run before any visitReference call,
     * and each reference index then selects its field name. Names never matched keep -1, which
     * callers treat as null. If two fields share a name, the one visited later wins.
     */
    private int[] readFieldValues(int objectId, final String[] fieldNames) throws IOException {
        final int[] values = new int[fieldNames.length];
        for (int i=0; i<values.length; i++) values[i] = -1;
        store.readOutgoing(objectId, new ReferenceVisitor() {
            ArrayList<FieldInfo> fields;

            @Override
            public boolean visitEntry(HeapEntry hostObject) throws IOException {
                fields = hostObject.getClassInfo().getAllFields();
                return true;
            }

            @Override
            public boolean visitReference(int targetId, int referenceIndex, boolean isStatic) throws IOException {
                String fieldName = fields.get(referenceIndex).getName();
                for (int i=0; i<fieldNames.length; i++) {
                    if (fieldNames[i].equals(fieldName)) {
                        values[i] = targetId;
                    }
                }
                return true;
            }
        });
        return values;
    }

    /**
     * Adds the target of each outgoing reference the store reports for the array, in visit order;
     * this serves plain arrays and a list's elementData alike.
     */
    private void addArrayElements(final SortedNodeList nodes, int objectId) throws IOException {
        store.readOutgoing(objectId, new ReferenceVisitor() {
            @Override
            public boolean visitReference(int targetId, int referenceIndex, boolean isStatic) throws IOException {
                nodes.add(store.getEntry(targetId), targetId);
                return true;
            }
        });
    }

    /**
     * Handles two node layouts. With a header field, the list is circular around a sentinel: the
     * walk starts at header.next, reads each node's element and stops on returning to the header.
     * Otherwise it follows first through each node's item and next until next is -1. An empty list
     * (header.next equal to header, or first equal to -1) adds nothing.
     */
    private void addLinkedListElements(SortedNodeList nodes, int objectId) throws IOException {
        int[] values = readFieldValues(objectId, new String[]{"header", "first"});

        if (values[0] != -1) {
            int endId = values[0];
            int nextId = fieldOffset(values[0], "next");
            while (nextId != endId) {
                values = readFieldValues(nextId, new String[]{"element", "next"});
                nodes.add(store.getEntry(values[0]), values[0]);
                nextId = values[1];
            }
        } else {
            int nextId = values[1];
            while (nextId != -1) {
                values = readFieldValues(nextId, new String[]{"item", "next"});
                nodes.add(store.getEntry(values[0]), values[0]);
                nextId = values[1];
            }
        }

    }

    private void addHashEntries(SortedNodeList nodes, int objectId, boolean includeKeys, boolean includeValues) throws IOException {
        addEntriesByField(nodes, objectId, includeKeys, includeValues, "key");
    }

    /**
     * Each reference reported for the table array is the head of a bucket chain, followed through
     * next until -1. keyField names where an entry keeps its key, so the same walk serves entries
     * with a key field and entries whose key sits in referent.
     */
    private void addEntriesByField(final SortedNodeList nodes, int objectId, final boolean includeKeys, final boolean includeValues, final String keyField) throws IOException {
        int tableId = fieldOffset(objectId, "table");
        store.readOutgoing(tableId, new ReferenceVisitor() {
            @Override
            public boolean visitReference(int targetId, int referenceIndex, boolean isStatic) throws IOException {
                int nextId = targetId;
                while (nextId != -1) {
                    int[] values = readFieldsOf(CollectionExpander.this, nextId, new String[]{keyField, "value", "next"});
                    if (includeKeys) nodes.add(store.getEntry(values[0]), values[0]);
                    if (includeValues) nodes.add(store.getEntry(values[1]), values[1]);
                    nextId = values[2];
                }
                return true;
            }
        });
    }

    /**
     * Iterative depth-first walk from root, with DescCache used as a stack. Each popped node adds
     * its key and value, then pushes left and right, so the right subtree is taken first and the
     * output is not in key order. A null root leaves the stack empty and adds nothing.
     */
    private void addTreeEntries(SortedNodeList nodes, int objectId, boolean includeKeys, boolean includeValues) throws IOException {
        DescCache stack = new DescCache();
        int rootId = fieldOffset(objectId, "root");
        if (rootId != -1) stack.push(rootId);

        while (!stack.isEmpty()) {
            int[] values = readFieldValues(stack.pop(), new String[]{"key", "value", "left", "right"});
            if (includeKeys) nodes.add(store.getEntry(values[0]), values[0]);
            if (includeValues) nodes.add(store.getEntry(values[1]), values[1]);
            if (values[2] != -1) stack.push(values[2]);
            if (values[3] != -1) stack.push(values[3]);
        }

    }

    /**
     * Instance classes not listed here, including subclasses of listed ones, and other entry types
     * return the list empty. Set types ignore both flags and add only the keys of their backing
     * map, since a set's members are that map's keys.
     */
    public SortedNodeList expandCollection(CollectionRequest data) throws IOException {
        boolean includeKeys = data.isIncludeKeys();
        boolean includeValues = data.isIncludeValues();
        int objectId = data.getObjectId().intValue();
        SortedNodeList nodes = store.newSnapshotRefs(true);

        HeapEntry entry = store.getEntry(objectId);
        if (entry.getType() == FieldType.INSTANCE) {
            String className = entry.getClassInfo().getName();
            if (className.equals("java.util.ArrayList") || className.equals("java.util.Vector")) {
                addArrayElements(nodes, fieldOffset(objectId, "elementData"));
            } else if (className.equals("java.util.LinkedList")) {
                addLinkedListElements(nodes, objectId);
            } else if (className.equals("java.util.TreeMap")) {
                addTreeEntries(nodes, objectId, includeKeys, includeValues);
            } else if (className.equals("java.util.HashSet") || className.equals("java.util.LinkedHashSet")) {
                int mapId = fieldOffset(objectId, "map");
                addHashEntries(nodes, mapId, true, false);
            } else if (className.equals("java.util.TreeSet")) {
                // The map under m is walked as a tree, so it must have root, key, value, left and
                // right fields.
                int mId = fieldOffset(objectId, "m");
                addTreeEntries(nodes, mId, true, false);
            } else if (className.equals("java.util.HashMap") || className.equals("java.util.Hashtable") || className.equals("java.util.LinkedHashMap") || className.equals("java.util.Properties")) {
                addHashEntries(nodes, objectId, includeKeys, includeValues);
            } else if (className.equals("java.util.WeakHashMap")) {
                // WeakHashMap entries keep their key in the referent field rather than in key.
                addEntriesByField(nodes, objectId, includeKeys, includeValues, "referent");
            }
        } else if (entry.getType() == FieldType.ARRAY) {
            addArrayElements(nodes, objectId);
        }

        return nodes;
    }

    static HeapIndex getStore(CollectionExpander expander) {
        return expander.store;
    }

    static int[] readFieldsOf(CollectionExpander expander, int objectId, String[] fieldNames) throws IOException {
        return expander.readFieldValues(objectId, fieldNames);
    }
}
