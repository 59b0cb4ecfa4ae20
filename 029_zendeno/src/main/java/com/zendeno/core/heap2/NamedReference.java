package com.zendeno.core.heap2;

import com.zendeno.core.data.ClassLookup;

import java.util.List;

/**
 * Reference to an object, named by the holder class id and, for field references, the field name.
 */
public class NamedReference {
    private ReferenceType type;
    private long holderId;
    private String name;

    /**
     * Falls back to a nameless reference whenever the lookup is null, the class is unknown or the
     * index is out of range, so callers always get a non-null result.
     */
    public static NamedReference resolve(ClassLookup snapshot, ReferenceType referenceType, long holderClassId, int fieldIndex) {
        if (referenceType == ReferenceType.STATIC_FIELD || referenceType == ReferenceType.INSTANCE_FIELD) {
            ClassRecord classRecord = (snapshot == null) ? null : snapshot.getClassDesc(holderClassId);
            if (classRecord != null) {
                // Static references index only the static fields, while instance references index
                // all fields of the class.
                List<? extends FieldInfo> fieldList = (referenceType == ReferenceType.STATIC_FIELD) ? classRecord.getStaticFields() : classRecord.getAllFields();
                if (fieldList != null && fieldIndex >= 0 && fieldIndex < fieldList.size()) {
                    FieldInfo fieldInfo = fieldList.get(fieldIndex);
                    // The holder id becomes the class that declares the field, which may differ
                    // from holderClassId when the field is inherited.
                    return new NamedReference(referenceType, fieldInfo.getDefiningClass().getClassId(), fieldInfo.getName());
                }
            }
        }
        return new NamedReference(referenceType, holderClassId);
    }

    public NamedReference() {
    }

    public NamedReference(ReferenceType referenceType) {
        this.type = referenceType;
    }

    public NamedReference(ReferenceType referenceType, long holderClassId) {
        this.type = referenceType;
        this.holderId = holderClassId;
    }

    public NamedReference(ReferenceType referenceType, long holderClassId, String name) {
        this.type = referenceType;
        this.holderId = holderClassId;
        this.name = name;
    }

    /**
     * Get the type of this reference.
     *
     * @return the reference type
     */
    public ReferenceType getType() {
        return this.type;
    }

    /**
     * Get the ID of the class that holds this reference.
     *
     * @return the ID of the holder class
     */
    public long getHolderId() {
        return this.holderId;
    }

    /**
     * Get the name of the referencing field, or the empty string if unavailable.
     * The name is only available when resolving with {@link NamedReference#resolve(ClassLookup, ReferenceType, long, int)}
     * and the type is {@link ReferenceType#STATIC_FIELD} or {@link ReferenceType#INSTANCE_FIELD}.
     *
     * @return the field name or the empty string if unavailable
     */
    public String getName() {
        // Null is mapped to the empty string so callers never have to check for null.
        return (this.name == null) ? "" : this.name;
    }

    @Override
    public String toString() {
        return "NamedReferenceClass{" +
                "referenceType=" + type +
                ", holderId=" + holderId +
                ", name='" + name + '\'' +
                '}';
    }
}
