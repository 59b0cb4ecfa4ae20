/*
 * Two aggregation levels, each with a localized label returned by toString for display and a fixed
 * key returned by getKey for use as an identifier.
 */
package com.zendeno.frontend.heapwalker.references;

import com.zendeno.frontend.heap.selection.HeapWalkerMessages;

public enum AggregationLevel
{
    CLASSES(HeapWalkerMessages.getString("references.aggregation.level.classes"), "class"),
    FIELD(HeapWalkerMessages.getString("references.aggregation.level.field"), "field");

    private final String label;
    private final String key;

    private AggregationLevel(String label, String key)
    {
        this.label = label;
        this.key = key;
    }

    public String getKey()
    {
        return key;
    }

    @Override
    public String toString()
    {
        return label;
    }
}
