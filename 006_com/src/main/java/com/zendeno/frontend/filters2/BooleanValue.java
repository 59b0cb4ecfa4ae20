/*
 * Pairs each display label with its Boolean; toString returns the label, so a combo box shows True
 * or False.
 */
package com.zendeno.frontend.filters2;

enum BooleanValue {
    TRUE("True", Boolean.TRUE),
    FALSE("False", Boolean.FALSE);

    private String label;
    private Boolean value;

    BooleanValue(String label, Boolean value) {
        this.label = label;
        this.value = value;
    }

    public Boolean getValue() {
        return value;
    }

    public String toString() {
        return label;
    }
}
