/*
 * Base for typed value editors, each shown as an editable combo box whose drop-down lists earlier
 * entries. The history is kept in user preferences under one key per kind. Subclasses supply
 * validation, parsing and a prototype value. getValue parses first and then records the text.
 */
package com.zendeno.frontend.filter.value.editor;

import com.welneria.framework.Dialogs;
import com.welneria.framework.gui.GenericComboBox;
import com.welneria.framework.gui.HistoryComboBoxModel;
import com.welneria.framework.gui.ItemDeletingKeyAdapter;
import com.jidesoft.combobox.ListExComboBox;
import com.zendeno.frontend.filter.value.FilterType;

import java.util.prefs.Preferences;

import javax.swing.JComponent;
import javax.swing.JTextField;

public abstract class ValueEditor<C> {

  public static final String EDITOR_NAME = "valueEditor";

  private static final String HISTORY_KEY = "valuehistory";

  private FilterType type;

  private HistoryComboBoxModel history;
  private JTextField textField;
  private ListExComboBox comboBox;

  protected ValueEditor(FilterType type) {
    this.type = type;

    // Built in the constructor, so subclass overrides of configureField, defaultValue and
    // getHistoryKey run before subclass fields are set.
    comboBox = createComboBox();
  }

  public abstract C parseValue();

  public abstract void validate() throws ValidationException;

  abstract protected Object defaultValue();

  /**
   * Parses first, so a parse exception leaves history untouched; the raw text, not the parsed
   * value, is stored.
   */
  public C getValue() {
    C value = parseValue();
    history.addHistory(textField.getText());
    return value;
  }

  public JComponent getComponent() {
    return comboBox;
  }

  protected String getText() {
    return textField.getText();
  }

  public FilterType getType() {
    return type;
  }

  private ListExComboBox createComboBox() {
    history = new HistoryComboBoxModel(getHistoryPreferences());

    ListExComboBox comboBox = new ListExComboBox(history);
    comboBox.setEditable(true);
    comboBox.setPopupVolatile(true);

    // getText reads this field, taken from the combo's editor.
    textField = (JTextField)comboBox.getEditor().getEditorComponent();
    configureField(textField);

    GenericComboBox.applyPrototypeValue(comboBox, defaultValue());

    // Deleting an item by key saves the trimmed history.
    ItemDeletingKeyAdapter.install(comboBox, item -> history.save());

    return comboBox;
  }

  protected void configureField(JTextField textField) {
    textField.setName(EDITOR_NAME);
  }

  private Preferences getHistoryPreferences() {
    // The node path is the dialog preference root, then valuehistory, then the history key; by
    // default that key is the kind's label, from messages, with Array appended for list editors.
    return Preferences.userRoot().node(Dialogs.getInstance().getPreferenceRootPath()).node(HISTORY_KEY).node(getHistoryKey());
  }

  protected String getHistoryKey() {
    return type.toString();
  }

}
