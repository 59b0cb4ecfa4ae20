/*
 * Builds an input panel for a condition on the contents of a primitive array. It holds an operator
 * chooser (contains, starts with, ends with, equals) and an array editor for the given element
 * type. The constructor stores the element type before running the base build sequence, because
 * component creation and layout both use it. On confirmation, applyInput validates the editor.
 * toQuery then combines the chosen operator and the committed array value with the given reference
 * chain into a ValueCondition.
 */
package com.zendeno.frontend.condition;

import com.zendeno.core.comm.command.StringMatchType;
import com.zendeno.core.comm.request.filter.ValueCondition;
import com.zendeno.core.model.ReferenceStep;
import com.zendeno.frontend.condition.editor.ArrayEditor;
import com.zendeno.frontend.condition.editor.ValueException;
import com.sylanex.ui.widgets.HintLabel;
import com.sylanex.ui.widgets.SelectionComboBox;

import java.util.EnumSet;
import java.util.List;

import javax.swing.JLabel;

import net.miginfocom.swing.MigLayout;

/**
 * Panel with UI elements to prompt for an array content condition.
 */
public class ArrayValueFilter extends FilterPanelBase {
    /**
     * Unlike TextFilterBase, REGEXP is not offered for array content.
     */
    private static final EnumSet<StringMatchType> operators =
            EnumSet.of(StringMatchType.CONTAINS,
                       StringMatchType.STARTS_WITH,
                       StringMatchType.ENDS_WITH,
                       StringMatchType.EQUALS
            );

    private ValueType valueType;
    private SelectionComboBox<StringMatchType> operatorSelector;
    private ArrayEditor arrayField;

    public ArrayValueFilter(FilterChangeListener listener, ValueType valueType) {
        // Passing false defers buildUi, because createComponents and layoutComponents read
        // valueType, which is only assigned after the super constructor returns.
        super(listener, false);
        this.valueType = valueType;
        buildUi();
    }

    @Override
    protected void createComponents() {
        super.createComponents();

        operatorSelector = new SelectionComboBox<StringMatchType>(operators);
        arrayField   = new ArrayEditor(valueType);
        // Enter in the editor notifies the listener, so the owning dialog can be confirmed from
        // the keyboard.
        bindEnterKey(arrayField.getComboBox());
    }

    @Override
    protected void layoutComponents() {
        super.layoutComponents();

        // Three columns hold the label, operator and editor, and wrap starts a second row; "skip
        // 2" below places the hint under the editor column.
        setLayout(new MigLayout("insets 0, wrap", "[][][grow]", "[][]"));
        add(new JLabel("Array "));
        add(operatorSelector);
        add(arrayField.getComboBox(), "growx");
        HintLabel hint =
            new HintLabel(
                    "Please enter a list of " + valueType +
                    " values separated by semicolons");
        hint.applyHintStyle();
        add(hint, "skip 2, growx");
    }

    @Override
    public void applyInput() throws ValueException {
        // Throws ValueException when the typed text is not a valid list;
        // ReferenceFilterPanel.applyFilter catches it, shows its message and returns false.
        arrayField.validate();
    }

    @Override
    public void focusInput() {
        arrayField.getComboBox().requestFocus();
    }

    @Override
    public ValueCondition toQuery(int lgs, List<ReferenceStep> references) {
        // commitValue is read here rather than in applyInput, so the query reflects the editor
        // state at the moment the query is built.
        return ValueCondition.forArray(lgs, references,
                                   operatorSelector.getSelectedValue(),
                                   arrayField.commitValue());
    }
}
