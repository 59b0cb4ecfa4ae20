/*
 * Offers a True/False choice and turns the selected BooleanValue into a value evaluation request.
 * The base constructor runs init() here, so the combo box exists before this constructor body
 * ends.
 */
package com.zendeno.frontend.filters2;

import com.welneria.framework.gui.EnumComboBox;
import com.zendeno.core.comm.c.request.EvaluationRequest;
import com.zendeno.frontend.valueeditor.editor.EditorException;

import java.util.List;

import javax.swing.JLabel;

import net.miginfocom.swing.MigLayout;

public class BooleanFilterPanel extends FilterPanel {
    /**
     * Has no initializer, so the value assigned during the super constructor's init() call is
     * kept.
     */
    private EnumComboBox valueBox;

    public BooleanFilterPanel(ConditionHost condition) {
        super(condition, true);
    }

    protected void createComponents() {
        super.createComponents();
        valueBox = new EnumComboBox(BooleanValue.values());
    }

    protected void layoutComponents() {
        super.layoutComponents();
        setLayout(new MigLayout("insets 0", "[][]"));
        add(new JLabel("Boolean value is "));
        add(valueBox);
    }

    /**
     * Only the two enum constants can be chosen, so there is no typed input to check.
     */
    public void validateInput() throws EditorException {
    }

    public void requestInitialFocus() {
        valueBox.requestFocus();
    }

    public EvaluationRequest createRequest(int id, List referenceItems) {
        return EvaluationRequest.ofValue(id, referenceItems, ((BooleanValue) valueBox.getSelectedValue()).getValue());
    }
}
