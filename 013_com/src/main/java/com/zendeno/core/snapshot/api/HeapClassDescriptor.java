/*
 * Class view over a HeapRecord in the heap API. Kind questions are answered straight from the
 * record, while the descriptor string, superclass and the three field-name lists are computed on
 * first use and kept in fields. HeapContext creates one instance per record id and is passed in,
 * so superClass reuses the context's shared descriptors and isString compares against the String
 * class id found there. fieldIndex maps a field name to its position in the record's full instance
 * field list, with results cached per name.
 */
package com.zendeno.core.snapshot.api;

import com.zendeno.api.agent.heap.ClassDescriptor;
import com.zendeno.core.model.FieldRecord;
import com.zendeno.core.model.HeapRecord;
import com.zendeno.core.heap2.HeapItemType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class HeapClassDescriptor implements ClassDescriptor {

    private final HeapRecord heap;
    private final HeapContext dataset;
    private String descriptorCache;
    private ClassDescriptor superDescriptor;
    private List<String> instanceFields;
    private List<String> allInstanceFields;
    private List<String> staticFields;
    /**
     * Name-to-position cache; it is created lazily and also stores misses as -1.
     */
    private Map<String, Integer> fieldIndexCache;

    public HeapClassDescriptor(HeapRecord heap, HeapContext dataset) {
        this.heap = heap;
        this.dataset = dataset;
    }

    @Override
    public long id() {
        return heap.getId();
    }

    @Override
    public String displayName() {
        String l = heap.getDisplayName();
        return l;
    }

    @Override
    public boolean isObjectArray() {
        return heap.getKind() == HeapItemType.OBJECT_ARRAY;
    }

    @Override
    public boolean isPrimitiveArray() {
        return heap.getKind().isPrimitiveArray();
    }

    @Override
    public boolean isString() {
        // If the dump has no String class, stringClassId is 0 and this compares the record id
        // against 0.
        return heap.getId() == dataset.stringClassId;
    }

    @Override
    public boolean isInstance() {
        return heap.getKind() == HeapItemType.INSTANCE;
    }

    @Override
    public boolean isClassObject() {
        return heap.getKind() == HeapItemType.CLASS;
    }

    @Override
    public String descriptor() {
        if (descriptorCache == null) {
            descriptorCache = computeDescriptor();
        }
        return descriptorCache;
    }

    /**
     * Primitive array names are returned as they are. Object array names only get dots replaced by
     * slashes and a trailing semicolon. Any other class gets the L prefix, so java.util.Map
     * becomes Ljava/util/Map;.
     */
    private String computeDescriptor() {
        if (heap.getKind().isPrimitiveArray()) {
            return heap.getName();
        } else if (heap.getKind() == HeapItemType.OBJECT_ARRAY) {
            return heap.getName().replace('.', '/') + ";";
        } else {
            return "L" + heap.getName().replace('.', '/') + ";";
        }
    }

    @Override
    public ClassDescriptor superClass() {
        // Only a found superclass is cached; when there is none, every call asks the record again
        // and returns null.
        if (superDescriptor == null) {
            HeapRecord heap1 = heap.getSuperClass();
            if (heap1 != null) {
                superDescriptor = dataset.descriptorOf(heap1);
            }
        }
        return superDescriptor;
    }

    @Override
    public List<String> declaredInstanceFields() {
        if (instanceFields == null) {
            ArrayList<FieldRecord> instanceFieldsDescriptors = heap.getDeclaredInstanceFields();
            if (instanceFieldsDescriptors != null) {
                // Stream.toList yields an unmodifiable list, so callers cannot change the cached
                // names.
                instanceFields = instanceFieldsDescriptors.stream()
                        .map(FieldRecord::getName)
                        .toList();
            }

            // A null list from the record becomes an empty list, so callers never see null and the
            // lookup is not repeated.
            if (instanceFields == null) {
                instanceFields = Collections.emptyList();
            }
        }
        return instanceFields;
    }

    @Override
    public List<String> allInstanceFields() {
        if (allInstanceFields == null) {
            ArrayList<FieldRecord> fieldRecords = heap.getAllInstanceFields();
            if (fieldRecords != null) {
                // Same list as declaredInstanceFields, but built from every instance field the
                // record reports rather than only the declared ones.
                allInstanceFields = fieldRecords.stream()
                        .map(FieldRecord::getName)
                        .toList();
            }

            if (allInstanceFields == null) {
                allInstanceFields = Collections.emptyList();
            }
        }
        return allInstanceFields;
    }

    @Override
    public List<String> staticFields() {
        if (staticFields == null) {
            ArrayList<FieldRecord> staticFieldsDescriptors = heap.getStaticFields();
            if (staticFieldsDescriptors != null) {
                // Static field names are cached in the order the record lists them, which matches
                // the indices staticFieldValue takes in HeapClassObject.
                staticFields = staticFieldsDescriptors.stream()
                        .map(FieldRecord::getName)
                        .toList();
            }

            if (staticFields == null) {
                staticFields = Collections.emptyList();
            }
        }
        return staticFields;
    }

    /**
     * Returns the position among all instance fields, or -1 when no field has that name. When a
     * name occurs more than once, the first match wins.
     */
    public int fieldIndex(String s) {
        if (fieldIndexCache == null) {
            fieldIndexCache = new HashMap<>();
        }
        return fieldIndexCache.computeIfAbsent(s, s1 -> {
            @SuppressWarnings("unchecked")
            ArrayList<FieldRecord> descriptors = heap.getAllInstanceFields();
            if (descriptors != null) {
                for (int i = 0; i < descriptors.size(); i++) {
                    FieldRecord descriptor = descriptors.get(i);
                    if (descriptor.getName().equals(s1)) {
                        return i;
                    }
                }
            }
            return -1;
        }).intValue();
    }

    @Override
    public String toString() {
        return "class " + displayName();
    }

    @Override
    public boolean equals(Object o) {
        // Two descriptors are equal when their records are equal, whichever context created them.
        if (o == null || getClass() != o.getClass()) return false;
        HeapClassDescriptor that = (HeapClassDescriptor) o;
        return Objects.equals(heap, that.heap);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(heap);
    }
}
