package com.zendeno.core.heap;

import com.zendeno.core.util.collections.lookup.ClassLookup;

/**
 * The kind of a heap item and the id of its class, taken over from the heap row key it is built
 * for; without a key both stay unset until the item is read.
 */
public class DumpContext {
    protected FieldType type;
    protected long classId;

    public DumpContext(ArrayClassInfo key) {
        if (key != null) {
            this.type = key.getKind();
            this.classId = key.getId();
        }
    }

    public FieldType getType() {
        return type;
    }

    public void setType(FieldType type) {
        this.type = type;
    }

    /**
     * The id under which the class lookup holds the item's class.
     */
    public long getClassId() {
        return classId;
    }

    /**
     * The display name of the item's type, such as "int[ ]" or the class name, the same as its heap
     * row shows.
     */
    public String computeTypeName(ClassLookup<ClassInfo> classLookup) {
        return new ArrayClassInfo(type, Long.valueOf(classId)).getName(classLookup);
    }
}
