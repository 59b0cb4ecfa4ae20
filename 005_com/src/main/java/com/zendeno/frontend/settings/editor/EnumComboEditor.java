/*
 * Long spinner editor with a unit combo that builds the range as a ScaledLongRange carrying the
 * selected unit. Subclasses supply the offered units, the unit selected at creation and the unit
 * selected after arguments are applied.
 */
package com.zendeno.frontend.settings.editor;

import com.welneria.framework.gui.EnumComboPanel;
import com.welneria.framework.listener.RangeComparisonMode;
import com.zendeno.display.units.Unit2;
import com.zendeno.frontend.d.b.grid.ColumnBase;
import com.zendeno.frontend.filter.LongRange;
import com.zendeno.frontend.filter.ScaledLongRange;

import java.util.List;

public abstract class EnumComboEditor<T, U extends Enum<U> & Unit2> extends LongSpinnerEditor<T> {
    private EnumComboPanel<U> enumCombo;

    public EnumComboEditor(EditorHost<T> host, ColumnBase<T> context) {
        super(host, context);
    }

    @Override
    protected boolean applyArguments(RangeComparisonMode comparisonMode, List<Object> args) {
        if (!super.applyArguments(comparisonMode, args)) {
            return false;
        }

        // Runs only after the inherited handling accepted the values and before onInput commits,
        // so the committed range carries the getCurrent unit.
        enumCombo.setSelectedValue(getCurrent());
        return true;
    }

    protected abstract U[] getValues();

    protected abstract U getDefault();

    protected abstract U getCurrent();

    @Override
    protected void createComponents() {
        super.createComponents();

        this.enumCombo = addEditor(new EnumComboPanel<>(getValues()));
        this.enumCombo.setSelectedValue(getDefault());
    }

    @Override
    protected void addExtraComponents() {
        super.addExtraComponents();
        // Added after the inherited extra components, so the combo follows them and comes before
        // the Add button.
        add(enumCombo);
    }

    @Override
    protected LongRange createFilter(long min, long max, RangeComparisonMode comparisonMode) {
        return new ScaledLongRange(comparisonMode, min, max, enumCombo.getSelectedValue());
    }
}
