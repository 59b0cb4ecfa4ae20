/*
 * Enumerates action categories; each holds a display label that toString returns and that toRow
 * pairs with an action type's text to make a two-column row.
 */
package com.zendeno.trigger;

public enum Category {
    RECORDING("Record profiling data"),
    PROBES("Record probe data"),
    SAVING("Save snapshots to disk"),
    METHOD_RELATED("Method-related actions"),
    EXECUTION("Action execution"),
    GENERAL("General");

    private String label;

    Category(String label) {
        this.label = label;
    }

    public String[] toRow(ActionType type) {
        return new String[]{ label, type.toString() };
    }

    @Override
    public String toString() {
        return label;
    }
}
