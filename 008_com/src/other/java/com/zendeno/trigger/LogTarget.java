/*
 * Lists where print actions send their output: toString shows the label, getShortName returns the
 * short key such as "stderr", and getAllValues returns all three targets in declaration order.
 * TriggerConfig starts with STDOUT.
 */
package com.zendeno.trigger;

import com.common.ui.option.EnumOption;

/**
 * Target for print actions.
 */
public enum LogTarget implements EnumOption<LogTarget>
{
    STDOUT              ("Print to stdout", "stdout"),
    STDERR              ("Print to stderr", "stderr"),
    FILE                ("Print to file", "file");

    private String label;
    private String key;

    LogTarget(String label, String key)
    {
        this.label = label;
        this.key = key;
    }

    @Override
    public String toString()
    {
        return label;
    }

    @Override
    public String getShortName()
    {
        return key;
    }

    @Override
    public LogTarget[] getAllValues()
    {
        return values();
    }

}
