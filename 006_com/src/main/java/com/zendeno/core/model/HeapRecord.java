package com.zendeno.core.model;

import com.zendeno.core.heap2.HeapItemType;

import java.util.ArrayList;

/**
 * The class of heap dump objects: its name, the kind of its objects, its superclass and its
 * fields. The field lists may be null when the dump has none.
 */
public interface HeapRecord {

    long getId();

    String getName();

    String getDisplayName();

    HeapItemType getKind();

    /**
     * Null for java.lang.Object, interfaces and array classes without a recorded superclass.
     */
    HeapRecord getSuperClass();

    ArrayList<FieldRecord> getDeclaredInstanceFields();

    /**
     * The instance fields of this class and its superclasses, in the order of the object's
     * values.
     */
    ArrayList<FieldRecord> getAllInstanceFields();

    ArrayList<FieldRecord> getStaticFields();
}
