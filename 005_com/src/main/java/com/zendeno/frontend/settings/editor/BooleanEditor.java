/*
 * Lets the user pick true or false in a combo and add a boolean filter for the column, either with
 * the Add button or with Enter in the combo.
 */
package com.zendeno.frontend.settings.editor;

import com.welneria.framework.gui.EnumComboPanel;
import com.welneria.framework.listener.RangeComparisonMode;
import com.zendeno.frontend.d.b.grid.ColumnBase;

import java.util.List;

public class BooleanEditor<T> extends AddButtonEditor<T> {
    private EnumComboPanel<BooleanValue> combo;

    public BooleanEditor(EditorHost<T> host, ColumnBase<T> context) {
        super(host, context);
    }

    @Override
    protected boolean applyArguments(RangeComparisonMode mode, List<Object> args) {
        // Accepts exactly one Boolean; for example [true] selects TRUE and returns true so onInput
        // commits, while [true, false] or ["true"] returns false and nothing is committed.
        if (args.size() != 1) {
            return false;
        }

        Object arg = args.get(0);

        if (!(arg instanceof Boolean bool)) {
            return false;
        }

        combo.setSelectedValue(bool ? BooleanValue.TRUE : BooleanValue.FALSE);
        return true;
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        combo = addEditor(new EnumComboPanel<>(BooleanValue.values()));
    }

    @Override
    protected void addExtraComponents() {
        super.addExtraComponents();
        add(combo);
    }

    @Override
    protected void commitValue() {
        // Reads the combo at commit time, so the filter reflects the current selection, whether
        // the user or applyArguments set it.
        getHost().addValue(getContext().createBooleanFilter(combo.getSelectedValue().isTrue()));
    }

    private enum BooleanValue {
        TRUE("true"),
        FALSE("false");

        private final String text;

        BooleanValue(String text) {
            this.text = text;
        }

        public boolean isTrue() {
            return this == TRUE;
        }

        /**
         * Supplies the lowercase text for each constant.
         */
        @Override
        public String toString() {
            return text;
        }
    }
}
