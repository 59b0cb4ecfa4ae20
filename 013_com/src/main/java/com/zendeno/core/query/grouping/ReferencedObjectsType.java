/*
 * Lists the three kinds of referenced objects. Each kind has a localized label, shown by toString,
 * a retained flag and a size column name.
 */
package com.zendeno.core.query.grouping;

import com.zendeno.core.CoreMessages;

/**
 * The type of objects to show in reference inspections
 */
public enum ReferencedObjectsType {

    /**
     * Only this constant has retained set to false. The two direct kinds report shallow size, and
     * the transitive kind reports retained size.
     */
    DIRECT_ALL(CoreMessages.getString("referenced.objects.type.direct.all"), false, "Shallow Size"),

    DIRECT_RETAINED(CoreMessages.getString("referenced.objects.type.direct.retained"), true, "Shallow Size"),

    TRANSITIVE_RETAINED(CoreMessages.getString("referenced.objects.type.transitive.retained"), true, "Retained Size");

    private final String label;

    private final boolean retained;

    private final String sizeType;

    ReferencedObjectsType(String label, boolean retained, String sizeType) {
        this.label = label;
        this.retained = retained;
        this.sizeType = sizeType;
    }

    public boolean isRetained() {
        return retained;
    }

    public String getSizeType() {
        return sizeType;
    }

    @Override
    public String toString() {
        return label;
    }
}
