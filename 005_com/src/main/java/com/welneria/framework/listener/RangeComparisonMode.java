package com.welneria.framework.listener;

/**
 * How a value is compared with the bounds of a range filter. EQUALS and GREATER_THAN_OR_EQUAL
 * compare with the lower bound, LESS_THAN_OR_EQUAL with the upper bound, BETWEEN with both
 * (inclusive). toString is the label of the choice; the Unicode labels are ≥ and ≤.
 */
public enum RangeComparisonMode {
    EQUALS("equals", "="),
    GREATER_THAN_OR_EQUAL("\u2265", "\u2265"),
    LESS_THAN_OR_EQUAL("\u2264", "\u2264"),
    BETWEEN("between", "between");

    private final String label;
    private final String symbol;

    RangeComparisonMode(String label, String symbol) {
        this.label = label;
        this.symbol = symbol;
    }

    public boolean matchesLong(long value, long lower, long upper) {
        switch (this) {
        case EQUALS:
            return value == lower;
        case GREATER_THAN_OR_EQUAL:
            return value >= lower;
        case LESS_THAN_OR_EQUAL:
            return value <= upper;
        default:
            return value >= lower && value <= upper;
        }
    }

    public boolean matchesDouble(double value, double lower, double upper) {
        switch (this) {
        case EQUALS:
            return value == lower;
        case GREATER_THAN_OR_EQUAL:
            return value >= lower;
        case LESS_THAN_OR_EQUAL:
            return value <= upper;
        default:
            return value >= lower && value <= upper;
        }
    }

    /**
     * The condition as text, the bounds followed by the unit, e.g. "≥ 10 ms" or "between 1 and 5".
     */
    public String describeLong(long lower, long upper, String unit) {
        return describeString(lower + unit, upper + unit);
    }

    public String describeDouble(double lower, double upper, String unit) {
        return describeString(lower + unit, upper + unit);
    }

    public String describeString(String lower, String upper) {
        switch (this) {
        case EQUALS:
        case GREATER_THAN_OR_EQUAL:
            return symbol + " " + lower;
        case LESS_THAN_OR_EQUAL:
            return symbol + " " + upper;
        default:
            return symbol + " " + lower + " and " + upper;
        }
    }

    @Override
    public String toString() {
        return label;
    }
}
