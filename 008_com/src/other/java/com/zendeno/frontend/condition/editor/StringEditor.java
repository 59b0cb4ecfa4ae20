/*
 * Free-text editor for object values: any non-empty text is accepted and returned unchanged.
 */
package com.zendeno.frontend.condition.editor;

import com.zendeno.frontend.condition.ValueType;

import javax.swing.JTextField;

public class StringEditor extends ValueEditor<String, JTextField> {
    public StringEditor() {
        super(ValueType.OBJECT);
    }

    @Override
    protected JTextField createTextComponent() {
        return new OpaqueTextField();
    }

    @Override
    protected Object getDefaultValue() {
        // Null means the combo box gets no prototype value for sizing.
        return null;
    }
    
    protected String typeName() {
        return "string";
    }
    
    @Override
    public String getCurrentValue() {
        return getTextComponent().getText();
    }

    @Override
    public void validate() throws ValueException {
        // Only zero length is rejected, so text made only of spaces passes.
        if (getTextComponent().getText().length() == 0)
            throw new ValueException("Please enter a string.",
                                     getTextComponent());
    }
}
