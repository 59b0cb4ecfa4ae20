/*
 * Three kinds of per-snapshot value for a statistics comparison, each with a display label, also
 * returned by toString, and a key used by the command-line option. fromKey maps a null key to
 * CURRENT, matches other keys exactly and case-sensitively, and returns null for an unknown key,
 * which applyOptions reports as an error. BOOKMARK is the only value that makes a comparison
 * require analysis.
 */
package com.zendeno.frontend.comparison2;

import com.zendeno.core.comm.types.KeyedEnum;

/**
 * Type of values that can be compared in a statistics comparison.
 */
public enum ValueType implements KeyedEnum
{
    CURRENT("Current value (when snapshot was saved)", "current"),
    MAXIMUM("Maximum value", "maximum"),
    BOOKMARK("Value at bookmark", "bookmark");

    private String label;
    private String key;

    public static ValueType fromKey(String key)
    {
        if (key == null)
            return CURRENT;
        ValueType[] values = values();
        for (int i = 0; i < values.length; i++)
        {
            ValueType value = values[i];
            if (value.getKey().equals(key))
                return value;
        }
        return null;
    }

    private ValueType(String label, String key)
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
        return label;
    }
}
