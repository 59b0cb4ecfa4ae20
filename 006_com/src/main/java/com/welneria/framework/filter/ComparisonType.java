package com.welneria.framework.filter;

/**
 * The comparison a numeric filter makes with the values entered: EQUALS and
 * GREATER_THAN_OR_EQUAL take the first value, LESS_THAN_OR_EQUAL the second, BETWEEN both
 * (inclusive). toString is the label of the choice; the Unicode labels are ≥ and ≤.
 */
public enum ComparisonType {
    EQUALS("equals"),
    GREATER_THAN_OR_EQUAL("\u2265"),
    LESS_THAN_OR_EQUAL("\u2264"),
    BETWEEN("between");

    private final String label;

    ComparisonType(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }
}
