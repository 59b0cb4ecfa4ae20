/*
 * Plain string editor. validate rejects only empty text, so whitespace-only input passes, and
 * getString returns the text unchanged.
 */
package com.zendeno.frontend.valueeditor.editor;

import com.zendeno.frontend.filters2.ValueType;

import javax.swing.JTextField;

public class StringValueEditor extends ValueEditor {
    public StringValueEditor() {
        super(ValueType.OBJECT);
    }

    protected JTextField createTextField() {
        return new OpaqueTextField();
    }

    protected Object getPrototypeValue() {
        // No prototype, so the combo box sizes itself without a sample value.
        return null;
    }

    protected String getTypeLabel() {
        return "string";
    }

    public String getString() {
        return getTextField().getText();
    }

    public void validate() throws EditorException {
        if (getTextField().getText().length() == 0) throw new EditorException("Please enter a string.", getTextField());
    }

    public Object getValue2() {
        return getString();
    }
}
