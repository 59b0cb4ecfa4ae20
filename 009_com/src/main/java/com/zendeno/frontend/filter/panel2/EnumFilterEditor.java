/*
 * Long range editor that adds a unit combo box and builds a ScaledLongFilter that carries the
 * chosen unit. Subclasses name the units offered, the unit preselected at creation and the unit
 * that values arriving through setValues are expressed in.
 */
package com.zendeno.frontend.filter.panel2;

import com.welneria.framework.filter.ComparisonType;
import com.welneria.framework.gui.EnumComboBox;
import com.zendeno.config.option.units.Unit;
import com.zendeno.frontend.result.table.Column;
import com.zendeno.frontend.filter.model.LongRange;
import com.zendeno.frontend.filter.model.ScaledLongFilter;

import java.util.List;

public abstract class EnumFilterEditor<T, U extends Enum<U> & Unit> extends LongFilterEditor<T>
{
    private EnumComboBox<U> unitSelector;

    public EnumFilterEditor(FilterHost<T> host, Column<T> filter)
    {
        super(host, filter);
    }

    /**
     * All units shown in the selector.
     */
    protected abstract U[] units();

    /**
     * Unit preselected when the editor is created.
     */
    protected abstract U defaultUnit();

    /**
     * Unit the selector switches to once setValues is accepted, so incoming numbers are read in
     * that unit.
     */
    protected abstract U selectedUnit();

    @Override
    protected boolean applyValues(ComparisonType operator, List<Object> values)
    {
        // The unit is changed only when the base class accepted the values, so rejected input
        // leaves the selector as it was.
        if (!super.applyValues(operator, values))
        {
            return false;
        }
        unitSelector.setSelectedValue(selectedUnit());
        return true;
    }

    @Override
    protected void createAddButton()
    {
        super.createAddButton();
        // Created after the base controls, so Enter in the selector also commits.
        unitSelector = addEditor(new EnumComboBox<>(units()));
        unitSelector.setSelectedValue(defaultUnit());
    }

    @Override
    protected void addExtraControls()
    {
        super.addExtraControls();
        // Added after the base controls, so the unit sits to the right of the spinners.
        add(unitSelector);
    }

    @Override
    protected LongRange createLongValue(long min, long max, ComparisonType operator)
    {
        // Wraps the bounds together with the selected unit.
        return new ScaledLongFilter(operator, min, max, unitSelector.getSelectedValue());
    }
}
