/*
 * Time editor that offers every TimeUnit and preselects milliseconds. It reads values passed to
 * setValues as microseconds, so the selector switches to microseconds when they are applied.
 */
package com.zendeno.frontend.filter.panel2;

import com.zendeno.config.option.units.TimeUnit;
import com.zendeno.frontend.result.table.Column;

public class TimeFilterEditor<T> extends EnumFilterEditor<T, TimeUnit>
{
    public TimeFilterEditor(FilterHost host, Column filter)
    {
        super(host, filter);
    }

    protected TimeUnit[] timeUnits()
    {
        return TimeUnit.values();
    }

    protected TimeUnit millisecondUnit()
    {
        return TimeUnit.MILLISECONDS;
    }

    protected TimeUnit microsecondUnit()
    {
        return TimeUnit.MICROSECONDS;
    }

    @Override
    protected TimeUnit selectedUnit()
    {
        return microsecondUnit();
    }

    @Override
    protected TimeUnit defaultUnit()
    {
        return millisecondUnit();
    }

    @Override
    protected TimeUnit[] units()
    {
        return timeUnits();
    }
}
