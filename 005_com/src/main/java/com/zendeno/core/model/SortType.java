package com.zendeno.core.model;

import com.zendeno.core.Messages2;

/**
 * The label serves as the display text through toString.
 */
public enum SortType {
    UNSORTED(Messages2.getString("sort.type.unsorted")),
    SHALLOW_SIZE(Messages2.getString("sort.type.shallow.size")),
    RETAINED_SIZE(Messages2.getString("sort.type.retained.size")),
    ALLOCATION_TIME(Messages2.getString("sort.type.allocation.time")),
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
