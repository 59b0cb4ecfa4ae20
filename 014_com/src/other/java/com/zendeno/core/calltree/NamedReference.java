/*
 * Describes one reference by its kind, the id of the holding class or object, and an optional
 * field name. resolve turns a field index into a name using class metadata and falls back to an
 * unnamed reference when it cannot.
 */
package com.zendeno.core.calltree;

import com.zendeno.core.session.heap.records.AggregateKey;
import com.zendeno.core.util.collections.lookup.ClassLookup;

import java.util.List;

public class NamedReference
{
    private ReferenceType type;
    private long holderId;
    private String name;

    public static NamedReference fromRecord(AggregateKey record, ClassLookup<ClassData> classDataBaseLookup)
    {
        return resolve(classDataBaseLookup, record.getReferenceType(), record.getHolderId(), record.getFieldIndex());
    }

    public static NamedReference resolve(ClassLookup<ClassData> classDataBaseLookup, ReferenceType referenceType, long holderId,
            int fieldIndex)
    {
        // Only static and instance field references are named; every other kind keeps just its
        // type and holder id.
        if (referenceType == ReferenceType.STATIC_FIELD || referenceType == ReferenceType.INSTANCE_FIELD)
        {
            ClassData cls = classDataBaseLookup == null ? null : classDataBaseLookup.get(holderId);
            if (cls != null)
            {
                // Static references index the class's static fields, and instance references index
                // all of its fields. An index outside the list gives the unnamed fallback.
                List<FieldDescriptor> fields = referenceType == ReferenceType.STATIC_FIELD ? cls.getStaticFields() : cls.getAllFields();
                if (fields != null && fieldIndex >= 0 && fieldIndex < fields.size())
                {
                    FieldDescriptor fieldDescriptor = fields.get(fieldIndex);
                    // The holder id becomes the id of the field's defining class, which can differ
                    // from the looked-up class when the field is declared elsewhere.
                    return new NamedReference(referenceType, fieldDescriptor.getDefiningClass().getId(), fieldDescriptor.getName());
                }
            }
        }
        return new NamedReference(referenceType, holderId);
    }

    public NamedReference()
    {
    }

    public NamedReference(ReferenceType type)
    {
        this.type = type;
    }

    public NamedReference(ReferenceType type, long holderId)
    {
        this.type = type;
        this.holderId = holderId;
    }

    public NamedReference(ReferenceType type, long holderId, String name)
    {
        this.type = type;
        this.holderId = holderId;
        this.name = name;
    }

    public ReferenceType getType()
    {
        return type;
    }

    public long getHolderId()
    {
        return holderId;
    }

    /**
     * Never null: an unnamed reference gives an empty string, although toString prints the raw
     * field.
     */
    public String getName()
    {
        return name == null ? "" : name;
    }

    @Override
    public String toString()
    {
        return "NamedReferenceClass{" +
                "referenceType=" + type +
                ", holderId=" + holderId +
                ", name='" + name + '\'' +
                '}';
    }
}
