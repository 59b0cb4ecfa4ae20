/*
 * Labels for the four reference directions. toString returns the display text, so the constants
 * can be shown directly in lists or combo boxes.
 */
package com.zendeno.frontend.heapwalker.references;

public enum ReferenceKind {

    OUTGOING("Outgoing references"),
    INCOMING("Incoming references"),
    CUMULATED_OUT("Cumulated outgoing references"),
    CUMULATED_IN("Cumulated incoming references");
    
    private String label;
    
    private ReferenceKind(String label) {
        this.label = label;
    }
    
    @Override
    public String toString() {
        return label;
    }
}
