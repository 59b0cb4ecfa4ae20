/*
 * Names a reference by its kind, a holder id and, for fields, the field name. resolve looks a
 * field up by index in the class description and falls back to the raw reference index when that
 * fails.
 */
package com.zendeno.core.model;

import com.zendeno.core.snapshot.ClassDescLookup;

import java.util.List;

public class TraversalOrder
{
    private ReferenceType type;
    private long holderId;
    private String name;


    public static TraversalOrder resolve(ClassDescLookup classDescLookup, ReferenceType type, long referenceIndex, int fieldIndex)
    {
        if (type == ReferenceType.STATIC_FIELD || type == ReferenceType.INSTANCE_FIELD) {
            ClassInfo classDesc = classDescLookup == null ? null : classDescLookup.getClassDesc(referenceIndex);
            if (classDesc != null)
            {
                // Static references index the static field list and instance references index the
                // full field list. The holder id is then taken from the field's declaring class
                // rather than from referenceIndex.
                List<FieldDescriptor> fields = type == ReferenceType.STATIC_FIELD ? classDesc.getStaticFields() : classDesc.getAllFields();
                if (fields != null && fieldIndex >= 0 && fieldIndex < fields.size())  // 某字段在类描述中
                {
                    FieldDescriptor field = fields.get(fieldIndex);  // 获取字段描述对象
                    return new TraversalOrder(type, field.getDeclaringClass().getClassId(), field.getName());
                }
            }
        }
        // Any other reference type, a null lookup, an unknown class or an out-of-range index all
        // end here, with no name.
        return new TraversalOrder(type, referenceIndex);
    }


    public TraversalOrder()
    {
        // default ctor
    }


    public TraversalOrder(ReferenceType type)
    {
        this.type = type;
    }


    public TraversalOrder(ReferenceType type, long holderId)
    {
        this.type = type;
        this.holderId = holderId;
    }


    public TraversalOrder(ReferenceType type, long holderId, String name)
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


    public String getName()
    {
        // An unnamed reference reads as an empty string here, while toString still prints null.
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
