/*
 * Frequency editor that offers every FrequencyUnit, preselects hertz and reads values passed to
 * setValues as hertz.
 */
package com.zendeno.frontend.filter.panel2;

import com.zendeno.config.option.units.FrequencyUnit;
import com.zendeno.frontend.result.table.Column;

public class FrequencyFilterEditor<T> extends EnumFilterEditor<T, FrequencyUnit>
{
    public FrequencyFilterEditor(FilterHost host, Column filter)
    {
        super(host, filter);
    }

    protected FrequencyUnit[] frequencyUnits()
    {
        return FrequencyUnit.values();
    }

    protected FrequencyUnit defaultFrequencyUnit()
    {
        return FrequencyUnit.HERTZ;
    }

    protected FrequencyUnit currentFrequencyUnit()
    {
        // Values given through setValues are taken as hertz, so the selector is switched back to
        // hertz.
        return FrequencyUnit.HERTZ;
    }

    @Override
    protected FrequencyUnit selectedUnit()
    {
        return currentFrequencyUnit();
    }

    @Override
    protected FrequencyUnit defaultUnit()
    {
        return defaultFrequencyUnit();
    }

    @Override
    protected FrequencyUnit[] units()
    {
        return frequencyUnits();
    }
}
