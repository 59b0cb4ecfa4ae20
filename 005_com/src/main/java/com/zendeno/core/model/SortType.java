/*
 * Sort orders (unsorted, shallow size, retained size, allocation time) whose toString returns a
 * label read once from CoreMessages when the enum initializes.
 */
package com.zendeno.core.model;

import com.zendeno.core.CoreMessages;

public enum SortType {
    UNSORTED(CoreMessages.getString("sort.type.unsorted")),
    SHALLOW_SIZE(CoreMessages.getString("sort.type.shallow.size")),
    RETAINED_SIZE(CoreMessages.getString("sort.type.retained.size")),
    ALLOCATION_TIME(CoreMessages.getString("sort.type.allocation.time")),
    ;

    private final String label;

    SortType(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }
}
