/*
 * Numeric range editor for long-valued columns. Its spinners count in whole steps of one, and a
 * chosen range becomes a LongRange, which is turned into an option filter for the host. Subclasses
 * can replace the range type through createLongValue.
 */
package com.zendeno.frontend.filter.panel2;

import com.welneria.framework.filter.ComparisonType;
import com.zendeno.frontend.result.table.Column;
import com.zendeno.frontend.filter.model.LongRange;

import javax.swing.SpinnerNumberModel;

public class LongFilterEditor<T> extends NumericFilterEditor<T, Long>
{
    public LongFilterEditor(FilterHost host, Column filter)
    {
        super(host, filter);
    }

    protected Long toLong(Number value)
    {
        return value.longValue();
    }

    protected int compareLongs(Long one, Long two)
    {
        return one.compareTo(two);
    }

    @Override
    protected SpinnerNumberModel createSpinnerModel(int value)
    {
        // All int arguments select the int constructor, so the spinner holds Integer values capped
        // at Integer.MAX_VALUE; readSpinner widens them with longValue.
        return new SpinnerNumberModel(value, value, Integer.MAX_VALUE, 1);
    }

    /**
     * Used to push the upper bound above the lower one, for example 5 gives 6.
     */
    protected Long increment(Long number)
    {
        return number + 1;
    }

    protected void applyLongRange(Long min, Long max, ComparisonType operator)
    {
        LongRange longValue = createLongValue(min, max, operator);
        getHost().addFilter(getFilter().createOptionFilter(longValue));
    }

    /**
     * Hook that EnumFilterEditor overrides to attach a unit.
     */
    protected LongRange createLongValue(long min, long max, ComparisonType operator)
    {
        return new LongRange(operator, min, max);
    }

    @Override
    protected void applyRange(Long min, Long max, ComparisonType operator)
    {
        applyLongRange(min, max, operator);
    }

    @Override
    protected Long nextValue(Long current)
    {
        return increment(current);
    }

    @Override
    protected int compareValues(Long one, Long two)
    {
        return compareLongs(one, two);
    }

    @Override
    protected Long toValue(Number value)
    {
        return toLong(value);
    }
}
