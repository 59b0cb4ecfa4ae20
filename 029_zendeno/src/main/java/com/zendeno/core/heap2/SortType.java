package com.zendeno.core.heap2;

import com.zendeno.core.Messages;

/**
 * toString returns the localized label, so the constant name is not what is displayed.
 */
public enum SortType {

    UNSORTED(Messages.text("sort.type.unsorted")),
    SHALLOW_SIZE(Messages.text("sort.type.shallow.size")),
    RETAINED_SIZE(Messages.text("sort.type.retained.size")),
    ALLOCATION_TIME(Messages.text("sort.type.allocation.time"));

    private final String label;

    SortType(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }
}
