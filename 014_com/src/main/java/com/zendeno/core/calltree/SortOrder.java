/*
 * Lists four sort modes (unsorted, shallow size, retained size, allocation time), each carrying
 * the display text that toString returns.
 */
package com.zendeno.core.calltree;

public enum SortOrder {

    UNSORTED("Unsorted"),
    SHALLOW_SIZE("Sorted by shallow size"),
    RETAINED_SIZE("Sorted by retained size"),
    ALLOCATION_TIME("Sorted by allocation time");

    private String label;

    SortOrder(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }

}
