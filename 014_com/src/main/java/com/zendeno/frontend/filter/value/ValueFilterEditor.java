/*
 * Edits a value comparison for one field. An operator box picks equals, a lower bound, an upper
 * bound or a range, and one or two ValueEditor instances made by the subclass supply the operands.
 * The second editor shows only for BETWEEN; its visibility is set at layout and then kept current
 * by a selection listener. validateInput checks only the editors in use, and createFilter turns
 * the choice into a ValueFilter, filling the open end of a one-sided bound from the ValueType
 * limits.
 */
package com.zendeno.frontend.filter.value;

import com.welneria.framework.gui.EnumComboBox;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.util.TextUtil;
import com.zendeno.core.common.CaptionElement;
import com.zendeno.core.model.filter.criteria.ValueFilter;
import com.zendeno.frontend.filter.value.editor.ValueEditException;
import com.zendeno.frontend.filter.value.editor.ValueEditor;

import java.util.List;

import javax.swing.JLabel;

import net.miginfocom.swing.MigLayout;

public abstract class ValueFilterEditor extends FilterPanel {
    
    /**
     * Operators offered in the box; toString returns the label, which is what the combo box
     * displays.
     */
    private enum Operator {
        EQUALS("equals"),
        GREATER_THAN_OR_EQUAL("\u2265"),
        LESS_THAN_OR_EQUAL("\u2264"),
        BETWEEN("between");

        private String label;
        
        private Operator(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    };
    
    private ValueType valueType;

    private EnumComboBox<Operator> operatorBox;
    private ValueEditor firstEditor;
    private ValueEditor secondEditor;
    
    /**
     * valueType is assigned before initialize(), since layoutComponents builds its label from it.
     */
    protected ValueFilterEditor(FilterHost host, ValueType valueType) {
        super(host, false);
        this.valueType = valueType;
        initialize();
    }
    
    protected abstract ValueEditor createEditor();
    
    protected ValueType getValueType() {
        return valueType;
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        operatorBox = new EnumComboBox<>(Operator.values());
        // Both editors are created up front, though the second is read only for BETWEEN.
        firstEditor = createConfiguredEditor();
        secondEditor = createConfiguredEditor();
    }

    private ValueEditor createConfiguredEditor() {
        ValueEditor editor = createEditor();
        addHelpLink(editor.getComponent());
        return editor;
    }

    @Override
    protected void layoutComponents() {
        super.layoutComponents();
        setLayout(new MigLayout("insets 0", "[]unrel[][][][]"));
        add(new JLabel(TextUtil.capitalize(valueType.toString()) + " value"));
        add(operatorBox);
        add(firstEditor.getComponent());
        // hidemode 2 makes MigLayout collapse the hidden " and " label and second editor, gaps
        // included, instead of leaving an empty slot.
        add(SwingLafUtils.linkVisibility(new JLabel(" and "), secondEditor.getComponent()), "hidemode 2");
        add(secondEditor.getComponent(), "hidemode 2");
        // Sets the initial visibility; the listener added in postLayout keeps it in step
        // afterwards.
        updateSecondEditorVisibility();
    }

    @Override
    protected void postLayout() {
        super.postLayout();
        operatorBox.addSelectionListener(event -> updateSecondEditorVisibility());
    }

    private void updateSecondEditorVisibility() {
        secondEditor.getComponent().setVisible(operatorBox.getSelectedValue() == Operator.BETWEEN);
    }
    
    @Override
    public void validateInput() throws ValueEditException {
        firstEditor.validate();
        if (operatorBox.getSelectedValue() == Operator.BETWEEN) {
            secondEditor.validate();
        }
    }

    @Override
    public void focusInput() {
        firstEditor.getComponent().requestFocus();
    }

    @Override
    public ValueFilter createFilter(int fieldId, List<CaptionElement> captionPath) {
        // One-sided bounds become ranges: for INTEGER, GREATER_THAN_OR_EQUAL 5 spans 5 to
        // Integer.MAX_VALUE and LESS_THAN_OR_EQUAL 5 spans Integer.MIN_VALUE to 5; takeValue also
        // records the typed text in the editor's history.
        switch (operatorBox.getSelectedValue()) {
            case BETWEEN:
                return ValueFilter.create(fieldId, captionPath, firstEditor.takeValue(), secondEditor.takeValue());
            case GREATER_THAN_OR_EQUAL:
                return ValueFilter.create(fieldId, captionPath, firstEditor.takeValue(), valueType.getMaxValue());
            case LESS_THAN_OR_EQUAL:
                return ValueFilter.create(fieldId, captionPath, valueType.getMinValue(), firstEditor.takeValue());
        }
        // EQUALS falls through to here and builds a single-value filter.
        return ValueFilter.create(fieldId, captionPath, firstEditor.takeValue());
    }
    
}
