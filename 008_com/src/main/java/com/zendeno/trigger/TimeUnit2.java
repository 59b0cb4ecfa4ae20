/*
 * Offers seconds, minutes and hours as Labeled values: toString gives the full name, getShortName
 * gives the one-letter abbreviation, and getAllValues gives all three in declaration order. For
 * example, HOURS gives "hours" and "h".
 */
package com.zendeno.trigger;

import com.welneria.framework.platform.Labeled;

/**
 * Time units.
 */
public enum TimeUnit2 implements Labeled
{
    SECONDS("seconds", "s"),
    MINUTES("minutes", "m"),
    HOURS("hours", "h");

    private String fullName;
    private String abbreviation;

    TimeUnit2(String fullName, String abbreviation)
    {
        this.fullName = fullName;
        this.abbreviation = abbreviation;
    }

    @Override
    public String getShortName()
    {
        return abbreviation;
    }

    @Override
    public TimeUnit2[] getAllValues()
    {
        return values();
    }

    @Override
    public String toString()
    {
        return fullName;
    }

}
