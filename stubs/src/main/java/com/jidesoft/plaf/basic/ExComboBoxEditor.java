// Stand-in for the commercial JIDE class of this name (com.jidesoft.plaf.basic), written only with the members this project calls.
package com.jidesoft.plaf.basic;

import com.jidesoft.combobox.ExComboBox;
import java.awt.Component;
import java.awt.event.ActionListener;
import javax.swing.ComboBoxEditor;

/** Wraps a combo box editor; the item text comes from the {@link ExComboBox}'s converter when it has one. */
public class ExComboBoxEditor implements ComboBoxEditor {
    private final ComboBoxEditor editor;
    private final ExComboBox comboBox;

    public ExComboBoxEditor(ComboBoxEditor editor, ExComboBox comboBox) {
        this.editor = editor;
        this.comboBox = comboBox;
    }

    @Override
    public Component getEditorComponent() {
        return editor.getEditorComponent();
    }

    @Override
    public void setItem(Object item) {
        if (comboBox != null && comboBox.getConverter() != null && item != null
                && comboBox.getConverter().supportToString(item, comboBox.getConverterContext())) {
            editor.setItem(comboBox.getConverter().toString(item, comboBox.getConverterContext()));
        } else {
            editor.setItem(item);
        }
    }

    @Override
    public Object getItem() {
        return editor.getItem();
    }

    @Override
    public void selectAll() {
        editor.selectAll();
    }

    @Override
    public void addActionListener(ActionListener l) {
        editor.addActionListener(l);
    }

    @Override
    public void removeActionListener(ActionListener l) {
        editor.removeActionListener(l);
    }
}
