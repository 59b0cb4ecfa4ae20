/*
 * Double editor for fraction columns shown as percentages. Incoming fractions are scaled by one
 * hundred for display, a "%" label follows the controls, and the spinner values become a
 * PercentFilter.
 */
package com.zendeno.frontend.filter.panel2;

import com.welneria.framework.filter.ComparisonType;
import com.zendeno.frontend.result.table.Column;
import com.zendeno.frontend.filter.model.DoubleRange;
import com.zendeno.frontend.filter.model.PercentFilter;

import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JLabel;

public class PercentFilterEditor<T> extends DoubleFilterEditor<T>
{
    public PercentFilterEditor(FilterHost<T> host, Column<T> filter)
    {
        super(host, filter);
    }

    @Override
    protected boolean applyValues(ComparisonType operator, List<Object> values)
    {
        // Each value is multiplied by 100 before the base checks run, so 0.25 shows as 25.0.
        return super.applyValues(operator, values.stream()
            .map(value -> (Double) value * 100.0)
            .collect(Collectors.toList()));
    }

    @Override
    protected void addExtraControls()
    {
        super.addExtraControls();
        add(new JLabel("%"));
    }

    @Override
    protected DoubleRange createDoubleValue(double min, double max, ComparisonType operator)
    {
        // Builds a PercentFilter from the spinner values as entered.
        return new PercentFilter(operator, min, max);
    }
}
