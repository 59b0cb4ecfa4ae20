/*
 * Spinner editor for double values that turns a min/max pair into a DoubleRange, wraps it in the
 * column's double filter and adds it to the host. The Number-typed overrides cast to Double and
 * delegate to the typed helpers.
 */
package com.zendeno.frontend.settings.editor;

import com.welneria.framework.listener.RangeComparisonMode;
import com.zendeno.frontend.d.b.grid.ColumnBase;
import com.zendeno.frontend.filter.DoubleRange;

import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

public class DoubleSpinnerEditor<T> extends SpinnerEditor {
    public DoubleSpinnerEditor(EditorHost host, ColumnBase context) {
        super(host, context);
    }

    protected Double toDouble(Number convert) {
        return convert.doubleValue();
    }

    protected int compareValues(Double first, Double other) {
        return first.compareTo(other);
    }

    @Override
    protected SpinnerNumberModel createModel(int min) {
        // Mixing int arguments with the 0.1 step selects the double constructor, so the model
        // holds Double values, which the (Double) casts below rely on.
        return new SpinnerNumberModel(min, min, Integer.MAX_VALUE, 0.1);
    }

    protected Double nextValue(Double value) {
        return value + 1;
    }

    protected void applyRange(Double min, Double max, RangeComparisonMode comparisonMode) {
        DoubleRange range = createRangeValue(min, max, comparisonMode);

        getHost().addValue(getContext().createDoubleFilter(range));
    }

    @Override
    protected SpinnerEditor.Spinner createSpinner(int min) {
        Spinner spinner = super.createSpinner(min);
        // The pattern shows grouping separators and up to 17 fraction digits with trailing zeros
        // dropped; for example 1234.5 displays as 1,234.5.
        spinner.setEditor(new JSpinner.NumberEditor(spinner, "#,##0.#################"));
        return spinner;
    }

    /**
     * Hook for a different range type; PercentSpinnerEditor returns a PercentRange here.
     */
    protected DoubleRange createRangeValue(double min, double max, RangeComparisonMode comparisonMode) {
        return new DoubleRange(comparisonMode, min, max);
    }

    @Override
    protected void applyRange(Number value1, Number value2, RangeComparisonMode rangeComparisonMode) {
        applyRange((Double) value1, (Double) value2, rangeComparisonMode);
    }

    @Override
    protected Number nextValue(Number value) {
        return nextValue((Double) value);
    }

    @Override
    protected int compareValues(Number value1, Number value2) {
        return compareValues((Double) value1, (Double) value2);
    }

    @Override
    protected Number convert(Number number) {
        return toDouble(number);
    }
}
