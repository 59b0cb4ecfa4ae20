/*
 * Value holder for a reference kind, an optional holder id and an optional name, all set only
 * through the constructors.
 */
package com.zendeno.core.model;

/**
 * Metainfo on reference types
 */
public class NamedReferenceClass
{
    private ReferenceKind referenceType;
    /**
     * Boxed so that it can be null when no holder is known; the no-argument and one-argument
     * constructors leave it null.
     */
    private Long holderId;
    private String name;

    public NamedReferenceClass()
    {
    }

    public NamedReferenceClass(ReferenceKind referenceType)
    {
        this.referenceType = referenceType;
    }

    public NamedReferenceClass(ReferenceKind referenceType, Long holderId)
    {
        this.referenceType = referenceType;
        this.holderId = holderId;
    }

    public NamedReferenceClass(ReferenceKind referenceType, Long holderId, String name)
    {
        this.referenceType = referenceType;
        this.holderId = holderId;
        this.name = name;
    }


    public ReferenceKind getReferenceType()
    {
        return referenceType;
    }

    public Long getHolderId()
    {
        return holderId;
    }

    public String getName()
    {
        // Never returns null: a missing name reads as an empty string. toString, however, still
        // prints the raw null.
        return name == null ? "" : name;
    }

    public String toString()
    {
        final StringBuffer sb = new StringBuffer();
        sb.append("NamedReferenceClass");
        sb.append("{referenceType=").append(referenceType);
        sb.append(", holderId=").append(holderId);
        sb.append(", name='").append(name).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
