/*
 * Call tree difference settings stored under a "calltree" element, whose default scale is
 * TimeUnit2.AUTOMATIC through both getDefaultUnits and defaultScale.
 */
package com.zendeno.view.config.difference;

import com.zendeno.view.config.option.TimeUnit2;

public class CallTreeSettings extends CallTreeBaseSettings
{
    private static final String ELEMENT_NAME = "calltree";

    public CallTreeSettings()
    {
        super(ELEMENT_NAME);
    }

    protected TimeUnit2 getDefaultUnits()
    {
        return TimeUnit2.AUTOMATIC;
    }

    @Override
    protected Enum defaultScale()
    {
        return getDefaultUnits();
    }
}
