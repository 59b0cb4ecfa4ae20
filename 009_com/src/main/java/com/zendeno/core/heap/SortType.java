package com.zendeno.core.heap;

import com.zendeno.core.Messages;

/**
 * toString returns the localized label, so do not use it as a key.
 */
public enum SortType
{
    UNSORTED(Messages.get("sort.type.unsorted")),
    SHALLOW_SIZE(Messages.get("sort.type.shallow.size")),
    RETAINED_SIZE(Messages.get("sort.type.retained.size")),
    ALLOCATION_TIME(Messages.get("sort.type.allocation.time"));

    private final String label;

    SortType(String label)
    {
        this.label = label;
    }

    @Override
    public String toString()
    {
        return label;
    }
}
