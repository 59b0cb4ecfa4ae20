/*
 * The two memory kinds a comparison can target, each with a display label and a key used in
 * properties.
 */
package com.zendeno.frontend.comparison.memory3;

import com.zendeno.core.comm.command.Labeled;

public enum MemoryType2
        implements Labeled
{
    HEAP("Heap", "heap"),
    NONHEAP("Non-Heap", "nonheap");

    private String label;
    private String key;

    public static MemoryType2 fromKey(String key)
    {
        // A missing key defaults to heap; an unknown key returns null, which applyProperties
        // reports as an error.
        if (key == null)
            return MemoryType2.HEAP;
        MemoryType2 types[] = values();
        for (int i = 0; i < types.length; i++)
            if (types[i].getKey().equals(key))
                return types[i];

        return null;
    }

    private MemoryType2(String label, String key)
    {
        this.label = label;
        this.key = key;
    }

    public String getLabel()
    {
        return label;
    }

    @Override
    public String getKey()
    {
        return key;
    }

    @Override
    public String toString()
    {
        // Returning the label makes the constant show as its label wherever it is rendered as
        // text.
        return label;
    }
}
