package com.welneria.framework.gui;

/**
 * Simple enumeration that maps to Yes or No.
 */
public enum YesNo {
    /**
     * toString returns the label rather than the constant name.
     */
    YES("Yes"),
    NO("No");

    private String label;

    YesNo(String label) {
        this.label = label;
    }

    public boolean isYes() {
        return this == YES;
    }

    public String toString() {
        return label;
    }
}
