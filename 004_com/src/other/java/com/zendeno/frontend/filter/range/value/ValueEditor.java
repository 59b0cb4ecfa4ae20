/*
 * Base class for a typed value editor built on an editable ListExComboBox, whose model is a
 * preference-backed HistoryComboBoxModel. The constructor builds the combo box at once. It calls
 * the overridable configureTextField, getDefaultValue and getHistoryNode before any subclass field
 * initializer or constructor body runs, so overrides must not depend on subclass state. Subclasses
 * define validate() and parseValue() over the editor text. commitValue() parses the text and then
 * remembers it in history.
 */
package com.zendeno.frontend.filter.range.value;

import com.welneria.framework.ApplicationContext;
import com.welneria.framework.gui.HistoryBinder;
import com.welneria.framework.gui.HistoryComboBoxModel;
import com.welneria.framework.gui.TypedComboBox;
import com.jidesoft.combobox.ListExComboBox;
import com.zendeno.frontend.filter.range.FilterType;

import java.util.prefs.Preferences;

import javax.swing.JComponent;
import javax.swing.JTextField;

/**
 * Editor for values of specific type.
 */
public abstract class ValueEditor<C> {
    /**
     * Set as the name of the editor's text field in configureTextField.
     */
    public static final String EDITOR_NAME = "valueEditor";
    private static final String HISTORY_NODE = "valuehistory";
    
    private FilterType valueType;
    private HistoryComboBoxModel history;
    private JTextField textField;
    private ListExComboBox comboBox;
    
    protected ValueEditor(FilterType valueType) {
        this.valueType = valueType;
        comboBox = createComboBox();
    }
    
    public abstract C parseValue();
    
    public abstract void validate() throws ValidationException;
    
    protected abstract Object getDefaultValue();
    
    /**
     * Parsing runs before remembering, so text that throws during parsing is never stored in
     * history.
     */
    public C commitValue() {
        C value = parseValue();
        history.remember(textField.getText());
        return value;
    }
    
    public JComponent getComponent() {
        return comboBox;
    }
    
    protected String getText() {
        return textField.getText();
    }
    
    public FilterType getType() {
        return valueType;
    }
    
    private ListExComboBox createComboBox() {
        history = new HistoryComboBoxModel(getHistoryPreferences());
        
        ListExComboBox comboBox = new ListExComboBox(history);
        comboBox.setEditable(true);
        comboBox.setPopupVolatile(true);
        
        // getText reads this editor field, not the model's selected item.
        textField = (JTextField) comboBox.getEditor().getEditorComponent();
        configureTextField(textField);
        
        TypedComboBox.setPrototypeValue(comboBox, getDefaultValue());
        
        HistoryBinder.bind(comboBox, text -> history.currentValue());
        
        return comboBox;
    }

    /**
     * Override to configure additional aspects of the text field.
     * @param textField The text field.
     */
    protected void configureTextField(JTextField textField) {
        textField.setName(EDITOR_NAME);
    }

    private Preferences getHistoryPreferences() {
        // The node path is the user root, then the application's preference root, then
        // "valuehistory", then getHistoryNode(). The default node is the type's localized label,
        // so the stored history is keyed by the current language.
        return Preferences.userRoot().node(ApplicationContext.getInstance().getPreferenceRootPath()).node(HISTORY_NODE).node(getHistoryNode());
    }
    
    protected String getHistoryNode() {
        return valueType.toString();
    }
}
