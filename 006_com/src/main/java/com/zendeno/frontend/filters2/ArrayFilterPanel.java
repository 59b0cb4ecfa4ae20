/*
 * Builds the filter row for array values: a fixed label, a match-operator combo box and an array
 * value editor, with a format hint on a second row. The constructor waits to call init() until
 * owner is stored, since createComponents and layoutComponents both read it. createRequest turns
 * the chosen operator and the committed editor value into an array evaluation request.
 */
package com.zendeno.frontend.filters2;

import com.welneria.framework.gui.EnumComboBox;
import com.welneria.framework.gui.WrappingTextLabel;
import com.zendeno.core.comm.command.StringMatchType;
import com.zendeno.core.comm.c.request.EvaluationRequest;
import com.zendeno.frontend.valueeditor.editor.ArrayValueEditor;
import com.zendeno.frontend.valueeditor.editor.EditorException;

import java.util.EnumSet;
import java.util.List;

import javax.swing.JLabel;

import net.miginfocom.swing.MigLayout;

public class ArrayFilterPanel extends FilterPanel {
    /**
     * Offers four match types; unlike the string filter, regular-expression matching is not among
     * them.
     */
    private static final EnumSet operators = EnumSet.of(StringMatchType.CONTAINS,
            StringMatchType.STARTS_WITH, StringMatchType.ENDS_WITH, StringMatchType.EQUALS);

    private ValueType owner;
    private EnumComboBox operatorBox;
    private ArrayValueEditor valueEditor;

    public ArrayFilterPanel(ConditionHost condition, ValueType owner) {
        // Passing false stops the base constructor from running init(), which would otherwise see
        // owner still null.
        super(condition, false);
        this.owner = owner;
        init();
    }

    protected void createComponents() {
        super.createComponents();
        operatorBox = new EnumComboBox(operators);
        valueEditor = new ArrayValueEditor(owner);
        addWithDefaultListener(valueEditor.getComponent());
    }

    protected void layoutComponents() {
        super.layoutComponents();
        setLayout(new MigLayout("insets 0, wrap", "[][][grow]", "[][]"));
        add(new JLabel("Array "));
        add(operatorBox);
        add(valueEditor.getComponent(), "growx");
        WrappingTextLabel l = new WrappingTextLabel("Please enter " + owner.describeFormat());
        l.useSmallerFont();
        // With wrap after three columns, skip 2 leaves the first two cells of the second row
        // empty, so the hint sits under the value editor.
        add(l, "skip 2, growx");
    }

    public void validateInput() throws EditorException {
        valueEditor.validate();
    }

    public void requestInitialFocus() {
        valueEditor.getComponent().requestFocus();
    }

    public EvaluationRequest createRequest(int id, List referenceItems) {
        // commitValue is cast to Object[], so the editor must yield an array.
        return EvaluationRequest.ofArray(id, referenceItems, (StringMatchType) operatorBox.getSelectedValue(),
                (Object[]) valueEditor.commitValue());
    }
}
