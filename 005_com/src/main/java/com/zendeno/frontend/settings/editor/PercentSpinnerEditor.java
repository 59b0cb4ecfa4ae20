/*
 * Double spinner editor that shows fractions as percentages and builds a PercentRange for the
 * filter.
 */
package com.zendeno.frontend.settings.editor;

import com.welneria.framework.listener.RangeComparisonMode;
import com.zendeno.frontend.d.b.grid.ColumnBase;
import com.zendeno.frontend.filter.DoubleRange;
import com.zendeno.frontend.filter.PercentRange;

import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JLabel;

public class PercentSpinnerEditor<T> extends DoubleSpinnerEditor<T> {
    public PercentSpinnerEditor(EditorHost<T> host, ColumnBase<T> context) {
        super(host, context);
    }

    @Override
    protected boolean applyArguments(RangeComparisonMode comparisonMode, List<Object> args) {
        // Scales each argument by 100 before the inherited handling sees it, so 0.25 becomes 25.0;
        // each argument must be a Double or the cast throws ClassCastException.
        return super.applyArguments(comparisonMode, args
                        .stream()
                        .map(n -> (Double) n * 100)
                        .collect(Collectors.toList()));
    }

    @Override
    protected void addExtraComponents() {
        super.addExtraComponents();
        // The label follows the inherited extra components, so it comes before the Add button.
        add(new JLabel("%"));
    }

    @Override
    protected DoubleRange createRangeValue(double min, double max, RangeComparisonMode comparisonMode) {
        return new PercentRange(comparisonMode, min, max);
    }
}
