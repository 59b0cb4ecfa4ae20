/*
 * Choices for which objects a reference analysis returns. Each constant has a title and a shorter
 * label, and toString returns the label.
 */
package com.zendeno.core.comm.c.request;

public enum ReferenceResultType {
    REFERENCED("Use Referenced Objects", "referenced objects"),
    UNREFERENCED("Use Unreferenced Objects", "unreferenced objects"),
    HOLDERS("Use Reference Holders", "reference holders");

    private String label;
    private String title;

    ReferenceResultType(String title, String label) {
        this.title = title;
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }

    public String getLabel() {
        return label;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Linear search for an exact label match. For example, "reference holders" returns HOLDERS,
     * while a title or null throws IllegalArgumentException.
     */
    public static ReferenceResultType fromLabel(String label) {
        ReferenceResultType[] values = values();
        for (int i = 0; i < values.length; i++) {
            ReferenceResultType type = values[i];
            if (type.getLabel().equals(label)) {
                return type;
            }
        }
        throw new IllegalArgumentException("unknown result " + label);
    }
}
