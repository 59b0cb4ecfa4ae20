/*
 * Plain text editor for the OBJECT kind. The value is the field text as typed, and only empty text
 * fails validation, so spaces alone pass.
 */
package com.zendeno.frontend.filter.value.editor;

import com.zendeno.frontend.filter.value.ValueType;

import javax.swing.JTextField;

public class StringValueEditor extends ValueEditor {
    
    public StringValueEditor() {
        super(ValueType.OBJECT);
    }

    @Override
    protected JTextField createEditorComponent() {
        return new ValueTextField();
    }

    @Override
    protected Object getPrototype() {
        // Width sample for the combo box, one space wide.
        return " ";
    }

    public String getString() {
        return getEditorField().getText();
    }

    @Override
    public void validate() throws ValueEditException {
        if (getEditorField().getText().length() == 0) {
            throw new ValueEditException("Please enter a string.", getEditorField());
        }
    }

    @Override
    public Object getValue2() {
        return getString();
    }
    
}
