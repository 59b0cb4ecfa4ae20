/*
 * Maps configuration labels to URL modes.
 */
package com.zendeno.agent.probe.http;

import com.zendeno.agent.EnumNames;

public enum UrlMode
{
    WITHOUT_QUERY("withoutQuery"),
    SCRIPT("script");

    private final String label;

    /**
     * Scans the labels with exact, case-sensitive matching. For example, fromLabel("Script",
     * WITHOUT_QUERY) returns WITHOUT_QUERY, and a null s also gets defaultValue.
     */
    public static UrlMode fromLabel(String s, UrlMode defaultValue)
    {
        for (UrlMode mode : values())
        {
            if (mode.label.equals(s))
                return mode;
        }
        return defaultValue;
    }

    private UrlMode(String label)
    {
        this.label = label;
    }

    public String getLabel()
    {
        return label;
    }

    /**
     * The display name comes from EnumNames rather than from the label.
     */
    @Override
    public String toString()
    {
        return EnumNames.getDisplayName(this);
    }
}
