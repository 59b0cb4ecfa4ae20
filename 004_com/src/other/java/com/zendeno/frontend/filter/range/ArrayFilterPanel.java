/*
 * Editor for filters on the content of an array, built for one element type. A row holds the array
 * label, a string comparison operator and a value editor for that element type, with the type's
 * entry prompt shown as a hint below. validateInput and createFilter both work through the same
 * value editor.
 */
package com.zendeno.frontend.filter.range;

import com.welneria.framework.gui.HintLabel;
import com.welneria.framework.gui.LanguageComboBox;
import com.zendeno.core.comm.request.FilterOperator;
import com.zendeno.core.comm.request.filter.FilterRequest;
import com.zendeno.core.events.ReferenceChainEntry;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.filter.range.value.ArrayValueEditor;
import com.zendeno.frontend.filter.range.value.ValidationException;

import java.util.EnumSet;
import java.util.List;

import javax.swing.JLabel;

import net.miginfocom.swing.MigLayout;

public class ArrayFilterPanel extends FilterPanel {

    /**
     * Four comparison operators are offered; unlike ValueFilterPanel there is no regular
     * expression operator.
     */
    private static final EnumSet<FilterOperator> STRING_OPERATORS =
        EnumSet.of(FilterOperator.CONTAINS, FilterOperator.STARTS_WITH, FilterOperator.ENDS_WITH, FilterOperator.EQUALS);

    private FilterType elementType;
    private LanguageComboBox<FilterOperator> operatorSelector;
    private ArrayValueEditor valueEditor;

    public ArrayFilterPanel (FilterHost host, FilterType elementType) {
        // Passes false so the base class does not build components yet. The element type must be
        // stored first, because createComponents and layoutComponents both read it.
        super(host, false);
        this.elementType = elementType;
        initialize();
    }

    protected void createComponents() {
        super.createComponents();

        operatorSelector = new LanguageComboBox<>(STRING_OPERATORS);
        valueEditor = new ArrayValueEditor(elementType);
        addSubmittable(valueEditor.getComponent());
    }

    protected void layoutComponents() {
        super.layoutComponents();

        setLayout(new MigLayout("insets 0, wrap", "[][][grow]", "[][]"));
        add(new JLabel(FrontendMessages.getMessage("array.label")));
        add(operatorSelector);
        add(valueEditor.getComponent(), "growx");
        HintLabel hintLabel = new HintLabel(elementType.getEntryPrompt());
        hintLabel.applyHintStyle();
        // Skipping two cells puts the hint in the value editor's column on the second row.
        add(hintLabel, "skip 2, growx");
    }

    public void validateInput() throws ValidationException {
        valueEditor.validate();
    }

    public void focusEditor() {
        valueEditor.getComponent().requestFocus();
    }

    public FilterRequest createFilter(int filterId, List<ReferenceChainEntry> candidates) {
        // commitValue takes the value editor's content for the request, together with the selected
        // operator.
        return FilterRequest.createArrayFilter(filterId, candidates, operatorSelector.getSelectedValue(), valueEditor.commitValue());
    }

}
