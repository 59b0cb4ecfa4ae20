/*
 * Base for typed value editors that place a subclass-made text field inside a history combo box.
 * The constructor creates the field first and then the combo box. The combo box uses that field as
 * its editor and loads a HistoryComboBoxModel from user preferences under the app name,
 * valuehistory and the history node name. Subclasses supply validate and getValue2, and
 * commitValue reads the value and appends the raw text to the history.
 */
package com.zendeno.frontend.valueeditor.editor;

import com.welneria.framework.AppFramework;
import com.welneria.framework.gui.AutoWidthComboBox;
import com.welneria.framework.gui.DeleteKeyHandler;
import com.welneria.framework.gui.HistoryComboBoxModel;
import com.welneria.framework.gui.SwingUtils;
import com.install4j.api.Util;
import com.jidesoft.combobox.ListComboBox;
import com.zendeno.frontend.filters2.ValueType;

import java.awt.Dimension;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JTextField;

public abstract class ValueEditor {
    private static final String HISTORY_KEY = "valuehistory";

    private ValueType type;
    /**
     * Package-private so HistoryListener can save it.
     */
    com.welneria.framework.gui.HistoryComboBoxModel history;
    private JTextField textField;
    private ListComboBox comboBox;

    protected ValueEditor(ValueType paramType) {
        this.type = paramType;
        // Subclass overrides run here before the subclass's own fields are initialized, so
        // createTextField and getPrototypeValue must not rely on them; type is already set.
        textField = createTextField();
        getTextField().setName("valueEditor");
        comboBox = createComboBox(textField);
    }

    public abstract Object getValue2();

    public abstract void validate() throws EditorException;

    protected abstract JTextField createTextField();

    protected abstract Object getPrototypeValue();

    public Object commitValue() {
        Object value = getValue2();
        // History stores the raw text, not the parsed value, so callers call validate first so
        // that only accepted input is recorded.
        history.addHistory(textField.getText());
        return value;
    }

    public JComponent getComponent() {
        return comboBox;
    }

    protected JTextField getTextField() {
        return textField;
    }

    public ValueType getValueType() {
        return type;
    }

    private ListComboBox createComboBox(JTextField textField) {
        history = new HistoryComboBoxModel(getHistoryPreferences());
        // the editor's own text field is used as the combo box editor, already during construction
        ListComboBox comboBox = new AutoWidthComboBox(history) {
            protected JTextField createTextField() {
                return textField;
            }
        };
        
        if (Util.isMacOS()) {
            Dimension dimension = new Dimension(16, 16);
            AbstractButton button = comboBox.getPopupButton();
            button.setPreferredSize(dimension);
            button.setMargin(SwingUtils.ZERO_INSETS);
        }
        comboBox.setPrototypeDisplayValue(getPrototypeValue());
        DeleteKeyHandler.bindDeleteKey(comboBox, new HistoryListener(this));

        return comboBox;
    }

    private Preferences getHistoryPreferences() {
        return Preferences.userRoot().node(AppFramework.getInstance().getAppName()).
                node(HISTORY_KEY).node(getHistoryNodeName());
    }

    /**
     * Defaults to the type label, for example "integer". ArrayValueEditor appends "Array" so that
     * list histories stay apart from single-value histories.
     */
    protected String getHistoryNodeName() {
        return type.toString();
    }
}
