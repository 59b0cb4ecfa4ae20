/*
 * Abstract filter row for string values: a label, a match-operator combo box, a text editor and an
 * ignore-case check box. createRequest combines the chosen operator, the committed text and the
 * check box state into an expression evaluation request. Subclasses can change the label text, the
 * label's layout constraints and how components are added through the getLabelText, getFieldSuffix
 * and addComponent hooks.
 */
package com.zendeno.frontend.filters2;

import com.welneria.framework.gui.EnumComboBox;
import com.zendeno.core.comm.command.StringMatchType;
import com.zendeno.core.comm.c.request.EvaluationRequest;
import com.zendeno.frontend.valueeditor.editor.EditorException;
import com.zendeno.frontend.valueeditor.editor.StringValueEditor;

import java.util.EnumSet;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;

public abstract class StringFilterPanel extends FilterPanel {
    /**
     * The same four operators as the array filter, plus REGEXP.
     */
    private static final EnumSet operators = EnumSet.of(StringMatchType.CONTAINS,
            StringMatchType.STARTS_WITH, StringMatchType.ENDS_WITH, StringMatchType.EQUALS, StringMatchType.REGEXP);

    /**
     * These fields have no initializers, so the values set by the init() call in the super
     * constructor survive.
     */
    private EnumComboBox operatorBox;
    private StringValueEditor valueEditor;
    private JCheckBox ignoreCase;

    public StringFilterPanel(ConditionHost condition) {
        super(condition, true);
    }

    protected void createComponents() {
        super.createComponents();
        operatorBox = new EnumComboBox(operators);
        valueEditor = new StringValueEditor();
        addWithDefaultListener(valueEditor.getComponent());
        ignoreCase = new JCheckBox("Ignore case");
        ignoreCase.setMnemonic('i');
    }

    protected String getLayoutConstraints() {
        // Four columns, with the third growing so the value editor gets the spare width.
        return "[][][grow][]";
    }

    protected void layoutComponents2() {
        // getFieldSuffix supplies the label's constraints; the default empty string adds none.
        addComponent(new JLabel(getLabelText() + " "), getFieldSuffix());
        addComponent(operatorBox, "");
        addComponent(valueEditor.getComponent(), "growx");
        addComponent(ignoreCase, "");
    }

    protected String getLabelText() {
        return "String value";
    }

    protected String getFieldSuffix() {
        return "";
    }

    /**
     * Every component of the row goes through this one method, so an override can redirect all of
     * them at once.
     */
    protected void addComponent(JComponent c, String constraints) {
        add(c, constraints);
    }

    public void requestInitialFocus() {
        valueEditor.getComponent().requestFocus();
    }

    public void validateInput() throws EditorException {
        valueEditor.validate();
    }

    public EvaluationRequest createRequest(int id, List referenceItems) {
        return EvaluationRequest.ofExpression(id, referenceItems, (StringMatchType) operatorBox.getSelectedValue(),
                (String) valueEditor.commitValue(), ignoreCase.isSelected());
    }
}
