/*
 * Base class for typed value editors shown as an editable combo box with a remembered history. The
 * constructor builds the combo box, which calls the overridable configureField, getDefaultValue
 * and getHistoryKey. Subclasses supply parsing through getValue and checking through validate.
 * getCommittedValue parses the text and then records it in the history stored under the user's
 * preferences.
 */
package com.zendeno.frontend.valueeditor;

import com.welneria.framework.AppInfo;
import com.welneria.framework.gui.ComboBoxHistorySupport;
import com.welneria.framework.gui.ComboBoxUtil;
import com.welneria.framework.gui.HistoryComboBoxModel;
import com.jidesoft.combobox.ListExComboBox;
import com.zendeno.frontend.views.heapwalker.panels.references.filter.FilterTarget;

import java.util.prefs.Preferences;

import javax.swing.JComponent;
import javax.swing.JTextField;

public abstract class ValueEditor<C> {
    
    public static final String EDITOR_NAME = "valueEditor";

    private static final String HISTORY_NODE = "valuehistory";
    
    private FilterTarget type;
    private HistoryComboBoxModel history;
    private JTextField textField;
    private ListExComboBox comboBox;

    protected ValueEditor(FilterTarget type) {
        this.type = type;
        // Runs after type is set, because the history key is built from it, and before any
        // subclass constructor body, so overrides it calls must not read subclass fields.
        comboBox = createComboBox();
    }
    
    public abstract C getValue();
    
    public abstract void validate() throws ValueException;
    
    protected abstract Object getDefaultValue();

    public C getCommittedValue() {
        // The value is parsed first, so text that makes getValue throw is never added to the
        // history.
        C result = getValue();
        history.addEntry(textField.getText());
        return result;
    }
    
    public JComponent getEditorComponent2() {
        return comboBox;
    }
    
    protected String getText() {
        return textField.getText();
    }
    
    public FilterTarget getType() {
        return type;
    }
    
    private ListExComboBox createComboBox() {
        history = new HistoryComboBoxModel(createHistoryNode());
        ListExComboBox cb = new ListExComboBox(history);
        cb.setEditable(true);
        cb.setPopupVolatile(true);
        // The editable combo's editor component is cast to JTextField, and text is read from it
        // and filtered through it.
        textField = (JTextField) cb.getEditor().getEditorComponent();
        configureField(textField);
        
        ComboBoxUtil.setPrototypeValue(cb, getDefaultValue());
        
        // The clear action ignores its argument and empties the whole history of this editor.
        ComboBoxHistorySupport.installClearAction(cb, i -> history.clearHistory());
        return cb;
    }
    
    protected void configureField(JTextField textField) {
        textField.setName(EDITOR_NAME);
    }
    
    // the entered values are remembered separately for each value type
    private Preferences createHistoryNode() {
        // History is stored at user root, then the application's preference root path, then
        // valuehistory, then the history key.
        return Preferences.userRoot().node(AppInfo.getInstance().getPreferenceRootPath()).
                node(HISTORY_NODE).
                node(getHistoryKey());
    }
    
    protected String getHistoryKey() {
        return type.toString();
    }

}
