/*
 * Nine match kinds, each with a display label and an id 1 to 9 in declaration order; there is no
 * lookup from an id back to a constant.
 */
package com.zendeno.core.comm.command;

public enum StringMatchType {
    PRIMITIVE_VALUE("primitive value", 1),
    CONTAINS("contains", 2),
    STARTS_WITH("starts with", 3),
    ENDS_WITH("ends with", 4),
    EQUALS("equals", 5),
    REGEXP("matches regexp", 6),
    EXPRESSION("script expression", 7),
    NULL_REFERENCE("null reference", 8),
    NON_NULL_REFERENCE("non-null reference", 9);


    private String label;
    private int id;

    StringMatchType(String label, int id) {
        this.label = label;
        this.id = id;
    }

    public int getId() {
        return id;
    }

    @Override
    public String toString() {
        return label;
    }
}
