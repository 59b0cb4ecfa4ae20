/*
 * Panel for a boolean condition: a combo box offers True and False, and createFilter() sends the
 * Boolean of the chosen entry. There is nothing to validate, because the combo box can only hold
 * the two enum entries.
 */
package com.zendeno.frontend.filter.value;

import com.welneria.framework.gui.EnumComboBox;
import com.zendeno.core.calltree.NamedReference;
import com.zendeno.core.messages.EvaluationRequest;
import com.zendeno.frontend.filter.value.editor.ValueEditException;

import java.util.List;

import javax.swing.JLabel;

import net.miginfocom.swing.MigLayout;

public class BooleanFilterPanel extends FilterPanel{

    private EnumComboBox<BooleanValue> valueBox;

    /**
     * Pairs each display label with the Boolean sent in the request; toString() supplies the combo
     * box text.
     */
    private enum BooleanValue {

        TRUE("True", Boolean.TRUE), FALSE("False", Boolean.FALSE);

        private String label;
        private Boolean value;

        private BooleanValue(String label, Boolean value){
            this.label = label;
            this.value = value;
        }

        public Boolean getValue() {
            return value;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    public BooleanFilterPanel(FilterHost owner) {
        // Passing true runs creation and layout inside the base constructor; this class keeps no
        // state that must be set first.
        super(owner, true);
    }

    @Override
    protected void createComponents() {
        super.createComponents();

        valueBox = new EnumComboBox<>(BooleanValue.values());
    }

    @Override
    protected void layoutComponents() {
        super.layoutComponents();

        // Two columns on one line: the fixed label followed by the value box.
        setLayout(new MigLayout("insets 0", "[][]"));
        add(new JLabel("Boolean value is "));
        add(valueBox);
    }

    @Override
    public void checkInput() throws ValueEditException {
        // No need for validation
    }

    @Override
    public void focusInput() {
        // Focus goes to the combo box itself, because there is no separate editor component.
        valueBox.requestFocus();
    }

    @Override
    public EvaluationRequest createFilter(int messageId, List<NamedReference> filters) {
        // The combo box holds enum entries, so the chosen entry is converted to its Boolean before
        // building the request.
        return EvaluationRequest.createBooleanFilter(messageId, filters, valueBox.getSelectedValue().getValue());
    }
}
