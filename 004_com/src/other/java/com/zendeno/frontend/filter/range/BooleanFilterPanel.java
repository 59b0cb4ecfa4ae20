/*
 * Editor for boolean primitive filters: a single combo box chooses true or false, and createFilter
 * sends that value as a boolean filter for the given candidates. The input never fails validation.
 */
package com.zendeno.frontend.filter.range;

import com.welneria.framework.gui.LanguageComboBox;
import com.zendeno.core.comm.request.filter.FilterRequest;
import com.zendeno.core.events.ReferenceChainEntry;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.filter.range.value.ValidationException;

import java.util.List;

import javax.swing.JLabel;

import net.miginfocom.swing.MigLayout;

public class BooleanFilterPanel extends FilterPanel {

    /**
     * Pairs each displayed label with the Boolean value sent in the request; the labels are fixed
     * text, not looked up through the message bundle.
     */
    private enum BooleanValue {
        TRUE("True", Boolean.TRUE), FALSE("False", Boolean.FALSE);

        private String label;
        private Boolean value;

        BooleanValue(String label, Boolean value) {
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

    private LanguageComboBox<BooleanValue> booleanSelector;

    public BooleanFilterPanel (FilterHost host) {
        // Passing true builds the components during construction; no subclass field needs to be
        // set first.
        super(host, true);
    }

    protected void createComponents() {
        super.createComponents();
        booleanSelector = new LanguageComboBox<>(BooleanValue.values());
    }

    protected void layoutComponents() {
        super.layoutComponents();
        setLayout(new MigLayout("insets 0", "[][]"));
        add(new JLabel(FrontendMessages.getMessage("boolean.value.is.prefix")));
        add(booleanSelector);
    }

    public void validateInput() throws ValidationException {
        // always valid
    }

    public void focusEditor() {
        booleanSelector.requestFocus();
    }

    public FilterRequest createFilter(int filterId, List<ReferenceChainEntry> candidates) {
        // Sends the Boolean held by the selected entry, not its label.
        return FilterRequest.createBooleanFilter(filterId, candidates, booleanSelector.getSelectedValue().getValue());
    }
}
