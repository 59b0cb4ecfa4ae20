/*
 * Numeric range editor for double-valued columns, built on NumericFilterEditor. It supplies double
 * spinners with a step of 0.1, a display format without forced decimals, and an increment of one.
 * A chosen range becomes a DoubleRange, which is turned into an option filter for the host.
 * createDoubleValue is the hook a subclass can override to build another DoubleRange type.
 */
package com.zendeno.frontend.filter.panel2;

import com.welneria.framework.filter.ComparisonType;
import com.zendeno.frontend.result.table.Column;
import com.zendeno.frontend.filter.model.DoubleRange;

import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

public class DoubleFilterEditor<T> extends NumericFilterEditor<T, Double>
{
    public DoubleFilterEditor(FilterHost<T> host, Column<T> filter)
    {
        super(host, filter);
    }

    protected Double toDouble(Number value)
    {
        return value.doubleValue();
    }

    protected int compareDoubles(Double one, Double two)
    {
        return one.compareTo(two);
    }

    @Override
    protected SpinnerNumberModel createSpinnerModel(int value)
    {
        // Since the step is a double, the double constructor is chosen and the spinner holds
        // Double values. The start value is also the minimum, so a spinner built with 1 never goes
        // below 1.0.
        return new SpinnerNumberModel(value, value, Integer.MAX_VALUE, 0.1);
    }

    protected Double increment(Double number)
    {
        // Used to push the upper bound above the lower one, for example 2.5 gives 3.5.
        return number + 1;
    }

    protected void applyDoubleRange(Double min, Double max, ComparisonType operator)
    {
        DoubleRange doubleValue = createDoubleValue(min, max, operator);
        getHost().addFilter(getFilter().createOptionFilter(doubleValue));
    }

    @Override
    protected TextSpinner newSpinner(int value)
    {
        TextSpinner spinner = super.newSpinner(value);
        // The pattern adds grouping separators and shows up to seventeen fraction digits, none if
        // the value is whole, so 1234.5 shows as "1,234.5".
        JSpinner.NumberEditor editor = new JSpinner.NumberEditor(spinner, "#,##0.#################");
        spinner.setEditor(editor);
        return spinner;
    }

    protected DoubleRange createDoubleValue(double min, double max, ComparisonType operator)
    {
        return new DoubleRange(operator, min, max);
    }

    @Override
    protected void applyRange(Double min, Double max, ComparisonType operator)
    {
        applyDoubleRange(min, max, operator);
    }

    @Override
    protected Double nextValue(Double current)
    {
        return increment(current);
    }

    @Override
    protected int compareValues(Double one, Double two)
    {
        return compareDoubles(one, two);
    }

    @Override
    protected Double toValue(Number value)
    {
        return toDouble(value);
    }
}
