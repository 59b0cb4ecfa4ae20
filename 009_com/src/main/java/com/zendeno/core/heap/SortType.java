/*
 * Enumerates four sort orders, each holding a label fetched from CoreMessages when the enum class
 * initializes, and returns that label from toString.
 */
package com.zendeno.core.heap;

import com.zendeno.core.CoreMessages;

public enum SortType
{
    UNSORTED(CoreMessages.getString("sort.type.unsorted")),
    SHALLOW_SIZE(CoreMessages.getString("sort.type.shallow.size")),
    RETAINED_SIZE(CoreMessages.getString("sort.type.retained.size")),
    ALLOCATION_TIME(CoreMessages.getString("sort.type.allocation.time"));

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
