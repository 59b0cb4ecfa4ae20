/*
 * Enumerates sort orders, each holding a display label that toString returns instead of the
 * constant name.
 */
package com.zendeno.core.model;

public enum ClassRef {
    UNSORTED("Unsorted"),
    SHALLOW_SIZE("Sorted by shallow size"),
    RETAINED_SIZE("Sorted by retained size"),
    ALLOCATION_TIME("Sorted by allocation time");

    private String label;

    ClassRef(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }
}
