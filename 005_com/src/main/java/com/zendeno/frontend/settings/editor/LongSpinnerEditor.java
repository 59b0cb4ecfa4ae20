/*
 * Spinner editor for whole numbers that turns a min/max pair into a LongRange, wraps it in the
 * column's long filter and adds it to the host. createFilter is the hook that EnumComboEditor
 * replaces with a scaled range.
 */
package com.zendeno.frontend.settings.editor;

import com.welneria.framework.listener.RangeComparisonMode;
import com.zendeno.frontend.d.b.grid.ColumnBase;
import com.zendeno.frontend.filter.LongRange;

import javax.swing.SpinnerNumberModel;

public class LongSpinnerEditor<T> extends SpinnerEditor {
    public LongSpinnerEditor(EditorHost host, ColumnBase context) {
        super(host, context);
    }

    protected Long toLong(Number convert) {
        return convert.longValue();
    }

    protected int compareValues(Long first, Long other) {
        return first.compareTo(other);
    }

    @Override
    protected SpinnerNumberModel createModel(int min) {
        // All-int arguments select the int constructor: the spinner starts at min, cannot go below
        // it, steps by 1 and is capped at Integer.MAX_VALUE.
        return new SpinnerNumberModel(min, min, Integer.MAX_VALUE, 1);
    }

    /**
     * Adds one, so 5 becomes 6; Long.MAX_VALUE wraps to Long.MIN_VALUE.
     */
    protected Long nextValue(Long value) {
        return value + 1;
    }

    protected void applyRange(Long min, Long max, RangeComparisonMode comparisonMode) {
        LongRange range = createFilter(min, max, comparisonMode);

        getHost().addValue(getContext().createLongFilter(range));
    }

    protected LongRange createFilter(long min, long max, RangeComparisonMode comparisonMode) {
        return new LongRange(comparisonMode, min, max);
    }

    @Override
    protected void applyRange(Number value1, Number value2, RangeComparisonMode rangeComparisonMode) {
        // Both values must already be Long, for example as produced by convert, or the cast throws
        // ClassCastException.
        applyRange((Long) value1, (Long) value2, rangeComparisonMode);
    }

    @Override
    protected Number nextValue(Number value) {
        return nextValue((Long) value);
    }

    @Override
    protected int compareValues(Number value1, Number value2) {
        return compareValues((Long) value1, (Long) value2);
    }

    @Override
    protected Number convert(Number number) {
        return toLong(number);
    }
}
