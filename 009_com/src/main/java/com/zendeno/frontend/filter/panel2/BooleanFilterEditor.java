/*
 * Edits a filter that compares a column to true or false, chosen in a two-entry combo box. The
 * combo box is created in the createAddButton hook and placed in addExtraControls. Pressing Enter
 * in it, or an accepted setValues call, commits the filter to the host.
 */
package com.zendeno.frontend.filter.panel2;

import com.welneria.framework.filter.ComparisonType;
import com.welneria.framework.gui.EnumComboBox;
import com.zendeno.frontend.result.table.Column;

import java.util.List;

public class BooleanFilterEditor<T> extends BaseFilterPanel<T>
{
    private EnumComboBox<BooleanValue> combo;

    public BooleanFilterEditor(FilterHost<T> host, Column<T> filter)
    {
        super(host, filter);
    }

    /**
     * Accepts exactly one value, and only if it is a Boolean; anything else leaves the combo
     * untouched and returns false, so no commit follows.
     */
    @Override
    protected boolean applyValues(ComparisonType operator, List<Object> values)
    {
        if (values.size() != 1)
        {
            return false;
        }
        Object value = values.getFirst();
        if (value instanceof Boolean)
        {
            combo.setSelectedValue((boolean) value ? BooleanValue.TRUE : BooleanValue.FALSE);
            return true;
        }
        return false;
    }

    @Override
    protected void createAddButton()
    {
        super.createAddButton();
        // Registering through addEditor makes Enter in the combo box commit the filter.
        combo = addEditor(new EnumComboBox<>(BooleanValue.values()));
    }

    @Override
    protected void addExtraControls()
    {
        super.addExtraControls();
        add(combo);
    }

    @Override
    protected void commit()
    {
        // The column builds the filter from the selected boolean, and the host adds it.
        getHost().addFilter(getFilter().getDisplayValue(combo.getSelectedValue().isTrue()));
    }

    /**
     * Combo entries whose toString gives the labels "true" and "false".
     */
    private enum BooleanValue
    {
        TRUE("true"), FALSE("false");

        private final String label;

        BooleanValue(String label)
        {
            this.label = label;
        }

        public boolean isTrue()
        {
            return this == TRUE;
        }

        @Override
        public String toString()
        {
            return label;
        }
    }
}
