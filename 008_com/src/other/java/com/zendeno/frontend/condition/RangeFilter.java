/*
 * Builds an input panel for a single numeric or character value, or for a range of them. It has a
 * type label, an operator chooser and two value editors, and the second editor is visible only for
 * "between". Concrete subclasses supply the editor through createEditor, which is called twice
 * while the panel is built. toQuery maps each operator to a ValueCondition, filling the open end
 * of a one-sided comparison with the type's minimum or maximum.
 */
package com.zendeno.frontend.condition;

import com.zendeno.core.comm.request.filter.ValueCondition;
import com.zendeno.core.model.ReferenceStep;
import com.zendeno.frontend.condition.editor.ValueEditor;
import com.zendeno.frontend.condition.editor.ValueException;
import com.sylanex.ui.text.TextUtils;
import com.sylanex.widgets.ScreenUtils;
import com.sylanex.ui.widgets.SelectionComboBox;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JLabel;

import net.miginfocom.swing.MigLayout;

/**
 * Panel with UI elements to prompt for a value or a value range.
 */
public abstract class RangeFilter extends FilterPanelBase {
    private ValueType valueType;
    private SelectionComboBox<ComparisonOperator> operatorBox;
    private ValueEditor firstField;
    private ValueEditor secondField;

    protected RangeFilter(FilterChangeListener listener, ValueType valueType) {
        // false defers buildUi until valueType is assigned, since the label and NumberFilter's
        // createEditor both read it.
        super(listener, false);
        this.valueType = valueType;
        buildUi();
    }

    protected abstract ValueEditor createEditor();

    protected ValueType getValueType() {
        return valueType;
    }

    @Override
    protected void createComponents() {
        super.createComponents();

        operatorBox = new SelectionComboBox<ComparisonOperator>(ComparisonOperator.values());
        // Two separate editors come from the same factory, and each gets its own Enter binding.
        firstField = createEditorPanel();
        secondField = createEditorPanel();
    }

    private ValueEditor createEditorPanel() {
        ValueEditor panel = createEditor();
        bindEnterKey(panel.getComboBox());
        return panel;
    }

    @Override
    protected void layoutComponents() {
        super.layoutComponents();

        setLayout(new MigLayout("insets 0", "[]unrel[][][][]"));
        add(new JLabel(TextUtils.capitalize(valueType.toString()) + " value"));
        add(operatorBox);
        add(firstField.getComboBox());
        // hidemode 2 lets the second editor and its label collapse to zero size while hidden.
        add(
                ScreenUtils.bindLabel(
                    new JLabel(" and "),
                    secondField.getComboBox()
            ),
            "hidemode 2"
        );
        add(secondField.getComboBox(), "hidemode 2");

        // Runs once here so the initial visibility matches the initial operator before any
        // selection event arrives.
        updateSecondVisibility();
    }

    @Override
    protected void bindListeners() {
        super.bindListeners();
        operatorBox.addSelectionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                updateSecondVisibility();
            }
        });
    }

    private void updateSecondVisibility() {
        secondField.getComboBox().setVisible(
                operatorBox.getSelectedValue() == ComparisonOperator.BETWEEN
        );
    }

    @Override
    public void applyInput() throws ValueException {
        // The second editor is validated only for BETWEEN, so leftover text in the hidden field
        // never blocks confirmation.
        firstField.validate();
        if (operatorBox.getSelectedValue() == ComparisonOperator.BETWEEN) {
            secondField.validate();
        }
    }

    @Override
    public void focusInput() {
        firstField.getComboBox().requestFocus();
    }

    @Override
    public ValueCondition toQuery(int refCount, List<ReferenceStep> references) {
        // Example for BYTE: "≥ 10" gives the range 10 to 127 (Byte.MAX_VALUE), "≤ 10" gives -128
        // (Byte.MIN_VALUE) to 10, and EQUALS becomes a single-value condition.
        switch (operatorBox.getSelectedValue()) {
        case BETWEEN:
            return ValueCondition.forRange(
                    refCount,
                    references,
                    firstField.commitValue(),
                    secondField.commitValue()
            );
        case GREATER_THAN_OR_EQUAL:
            return ValueCondition.forRange(
                    refCount,
                    references,
                    firstField.commitValue(),
                    valueType.getMaxValue()
            );
        case LESS_THAN_OR_EQUAL:
            return ValueCondition.forRange(
                    refCount,
                    references,
                    valueType.getMinValue(),
                    firstField.commitValue()
            );
        default:
            return ValueCondition.forValue(
                    refCount,
                    references,
                    firstField.commitValue()
            );
        }
    }

    /**
     * values() hands these to the chooser in declaration order, and toString supplies each shown
     * label, using the ≥ and ≤ symbols.
     */
    private enum ComparisonOperator {
        EQUALS("equals"),
        GREATER_THAN_OR_EQUAL("\u2265"),
        LESS_THAN_OR_EQUAL("\u2264"),
        BETWEEN("between");

        private String label;

        ComparisonOperator(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }
}
