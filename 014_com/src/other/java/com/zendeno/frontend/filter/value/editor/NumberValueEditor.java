/*
 * Numeric editor for the integral and floating kinds. It is built on a formatted text field whose
 * NumberFormatter parses the text into the ValueType's boxed class. validate calls commitEdit and
 * turns a parse failure into a ValueEditException, and getNumber then reads the committed value.
 */
package com.zendeno.frontend.filter.value.editor;

import com.zendeno.frontend.filter.value.ValueType;

import java.text.NumberFormat;
import java.text.ParseException;

import javax.swing.JFormattedTextField;
import javax.swing.JTextField;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

public class NumberValueEditor extends ValueEditor {
    
    public NumberValueEditor(ValueType valueType) {
        super(valueType);
    }
    
    /**
     * Reached from the ValueEditor constructor through createEditorComponent, so it may rely only
     * on the value type, which is already set.
     */
    protected JFormattedTextField createFormattedField() {
        JFormattedTextField editorComponent = new FormattedValueTextField();
        editorComponent.setFormatterFactory(new DefaultFormatterFactory(createNumberFormatter()));
        return editorComponent;
    }

    @Override
    protected Object getPrototype() {
        // Width sample for the combo box. For integral kinds this is the most negative value, the
        // longest text of its type; Long.MIN_VALUE, for example, has 20 characters. Any other kind
        // throws during construction.
        switch (getValueType()) {
            case LONG:
                return Long.MIN_VALUE;
            case INTEGER:
                return Integer.MIN_VALUE;
            case SHORT:
                return Short.MIN_VALUE;
            case BYTE:
                return Byte.MIN_VALUE;
            case FLOAT:
                return Float.MIN_VALUE;
            case DOUBLE:
                return Double.MIN_VALUE;
        }
        throw new RuntimeException(getValueType().toString());
    }

    /**
     * Returns the field's last committed value, which stays null until a commit has succeeded.
     */
    public Number getNumber() {
        return (Number)((JFormattedTextField)getEditorField()).getValue();
    }

    @Override
    public void validate() throws ValueEditException {
        try {
            ((JFormattedTextField)getEditorField()).commitEdit();
        } catch (ParseException ex) {
            throw new ValueEditException("Please enter a valid " + getValueType() + " value.",
                    getEditorField());
        }
    }

    private JFormattedTextField.AbstractFormatter createNumberFormatter() {
        Class valueClass = getValueType().getValueClass();
        NumberFormat format;
        // Floating kinds get a default-locale number format that accepts decimals; all other kinds
        // get an integer format.
        if ((valueClass == Double.class) || (valueClass == Float.class)) {
            format = NumberFormat.getNumberInstance();
        } else {
            format = NumberFormat.getIntegerInstance();
        }
        NumberFormatter formatter = new NumberFormatter(format);
        formatter.setValueClass(valueClass);
        return formatter;
    }

    @Override
    protected JTextField createEditorComponent() {
        return createFormattedField();
    }

    @Override
    public Object getValue2() {
        return getNumber();
    }
    
}
