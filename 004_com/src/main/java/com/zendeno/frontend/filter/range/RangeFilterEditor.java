/*
 * Abstract filter panel for a single comparison. A mode combo chooses equals, ≥, ≤ or between, and
 * two ValueEditors from the subclass's newValueEditor supply the operands. The upper editor is
 * shown only in BETWEEN mode and is read only then. filterType is stored before initialize() is
 * called, and layoutComponents reads it for the label. createFilter turns the mode and the values
 * into a FilterCriterion, using the type's extreme bound as the open end of a one-sided range.
 */
package com.zendeno.frontend.filter.range;

import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.LanguageComboBox;
import com.welneria.framework.util.ArgumentSplitter;
import com.zendeno.core.comm.request.filter.FilterCriterion;
import com.zendeno.core.events.EventRecord;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.filter.range.value.ValidationException;
import com.zendeno.frontend.filter.range.value.ValueEditor;

import java.awt.Component;
import java.util.List;

import javax.swing.JLabel;

import net.miginfocom.swing.MigLayout;

/**
 * Base class for all filter editors where a single value or a range can be selected.
 */
public abstract class RangeFilterEditor extends FilterPanel {
    /**
     * The ≥ and ≤ modes use literal symbols as labels, while the other two labels are localized.
     */
    private enum Mode {
        EQUALS(FrontendMessages.getMessage("range.number.mode.equals")), 
        
        GREATER_THAN_OR_EQUAL("\u2265"), 
        
        LESS_THAN_OR_EQUAL("\u2264"), 
        
        BETWEEN(FrontendMessages.getMessage("range.number.mode.between"));
        
        private String label;
        
        Mode(String label) {
            this.label = label;
        }
        
        @Override
        public String toString() {
            return label;
        }
    }

    private FilterType filterType;
    private LanguageComboBox<Mode> modeSelector;
    private ValueEditor lowerEditor;
    private ValueEditor upperEditor;
    
    protected RangeFilterEditor(FilterHost filterHost, FilterType filterType) {
        super(filterHost, false);
        this.filterType = filterType;
        
        initialize();
    }
    
    protected abstract ValueEditor newValueEditor();
    
    protected FilterType getFilterType() {
        return filterType;
    }
    
    @Override
    protected void createComponents() {
        super.createComponents();
        // Both editors are always created. Only the upper one's visibility changes with the mode.
        modeSelector = new LanguageComboBox<>(Mode.values());
        lowerEditor = createEditor();
        upperEditor = createEditor();
    }
    
    private ValueEditor createEditor() {
        ValueEditor editor = newValueEditor();
        addSubmittable(editor.getComponent());
        return editor;
    }
    
    @Override
    protected void layoutComponents() {
        super.layoutComponents();
        // The layout has five columns: the type label, an unrelated-size gap, then the mode combo,
        // the lower editor, the infix label and the upper editor.
        setLayout(new MigLayout("insets 0", "[]unrel[][][][]"));
        add(new JLabel(FrontendMessages.getMessage("range.0.value", ArgumentSplitter.prepare(filterType.toString()))));
        add(modeSelector);
        add(lowerEditor.getComponent());
        // The infix label is bound to the upper editor's enabled and visible state, so it hides
        // along with it. "hidemode 2" shrinks a hidden component to zero size.
        add(GuiUtils.bindEnabledAndVisible((Component) new JLabel(" " + FrontendMessages.getMessage("range.infix") + " "), upperEditor.getComponent()), "hidemode 2");
        add(upperEditor.getComponent(), "hidemode 2");
        
        // Sets the initial visibility once. The listener added in afterLayout keeps it in step
        // when the mode changes.
        updateUpperVisibility();
    }
    
    @Override
    protected void afterLayout() {
        super.afterLayout();
        modeSelector.addSelectionListener(e -> updateUpperVisibility());
    }
    
    private void updateUpperVisibility() {
        upperEditor.getComponent().setVisible(modeSelector.getSelectedValue() == Mode.BETWEEN);
    }

    @Override
    public void validateInput() throws ValidationException {
        lowerEditor.validate();
        if (modeSelector.getSelectedValue() == Mode.BETWEEN)  
            upperEditor.validate();
    }

    @Override
    public void focusEditor() {
        lowerEditor.getComponent().requestFocus();
    }

    @Override
    public FilterCriterion createFilter(int row, List<EventRecord> rows) {
        switch (modeSelector.getSelectedValue()) {
            case BETWEEN:
                return FilterCriterion.create(row, rows, lowerEditor.commitValue(), upperEditor.commitValue());
            
            case GREATER_THAN_OR_EQUAL:
                return FilterCriterion.create(row, rows, lowerEditor.commitValue(), filterType.getMaxValue());
            
            case LESS_THAN_OR_EQUAL:
                return FilterCriterion.create(row, rows, filterType.getMinValue(), lowerEditor.commitValue());
            
            default:
                return FilterCriterion.create(row, rows, lowerEditor.commitValue());
        }
    }
}
