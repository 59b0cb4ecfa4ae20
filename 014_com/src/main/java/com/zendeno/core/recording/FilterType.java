/*
 * Names the comparison kinds for a value filter. Each kind pairs a display label, returned by
 * toString, with a numeric code from 1 to 10 that follows declaration order.
 */
package com.zendeno.core.recording;

public enum FilterType {
    PRIMITIVE_VALUE("primitive value", 1),
    CONTAINS("contains", 2),
    STARTS_WITH("starts with", 3),
    ENDS_WITH("ends with", 4),
    EQUALS("equals", 5),
    REGEXP("matches regexp", 6),
    EXPRESSION("script expression", 7),
    NULL_REFERENCE("null reference", 8),
    NON_NULL_REFERENCE("non-null reference", 9),
    INSTANCE_OF("instance of", 10);

    private String label;
    private int code;

    FilterType(String label, int code) {
        this.label = label;
        this.code = code;
    }

    /**
     * Each code is one higher than the ordinal: PRIMITIVE_VALUE has code 1 and ordinal 0.
     */
    public int getCode() { return code; }

    @Override
    public String toString() {
        return label;
    }
}
