/*
 * The two places a selected method can go, a new method trigger or an existing one, each with a
 * display label.
 */
package com.zendeno.frontend.tree.actions;

public enum TriggerMode {

    NEW("Create new method trigger"),
    EXISTING("Add to existing method trigger");

    private String label;

    private TriggerMode(String label) {
        this.label = label;
    }

    public String toString() {
        return label;
    }

}
